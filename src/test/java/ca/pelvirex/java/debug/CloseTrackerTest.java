/*
 * Checks CloseTracker.getStackTrace: frames are cut to the limit and followed by a tab and three
 * dots, a limit of 0 gives text that starts with the exception line, and a null throwable gives
 * null.
 */
package ca.pelvirex.java.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloseTrackerTest {
	@Test
	public void getStackTraceKeepsAtMostNFrameLines() {
		Throwable t = new RuntimeException("boom");
		String lines[] = CloseTracker.getStackTrace(t, 2).split("\n");
		assertEquals(3, lines.length);
		// The exception is created in this method, so its first frame is here.
		assertTrue(lines[0].startsWith("\tat ca.pelvirex.java.debug.CloseTrackerTest."));
		assertTrue(lines[1].startsWith("\tat "));
		assertEquals("\t...", lines[2]);
		assertTrue(CloseTracker.getStackTrace(t, 0).startsWith("java.lang.RuntimeException: boom"));
		assertNull(CloseTracker.getStackTrace(null, 2));
		// Fewer frames than the limit: no "\t..." after them.
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "b", "A.java", 1) });
		assertEquals("\tat A.b(A.java:1)\n", CloseTracker.getStackTrace(t, 2));
	}
}
