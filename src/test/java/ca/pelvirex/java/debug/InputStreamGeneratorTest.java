/*
 * Runs InputStreamGenerator in a separate java process, with a new temp directory as its working
 * directory. It then checks the FileInputStream class file the generator wrote under
 * build/patch/java.base. It also runs LeakMain with target/classes and those patch files put into
 * java.base, and checks the stream tracking it prints. The generator runs once, in the
 * @BeforeClass method, and both tests read the dir and generated fields it sets.
 */
package ca.pelvirex.java.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputStreamGeneratorTest {
	private static File dir;
	private static String generated;

	@BeforeClass
	public static void generate() throws Exception {
		dir = Files.createTempDirectory("patch").toFile();
		// The child gets this JVM's class path so it can load the generator.
		generated = run("-cp", System.getProperty("java.class.path"), InputStreamGenerator.class.getName());
	}

	/** Runs java in dir and returns what it printed. */
	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error text into the returned output, which the asserts
		// show on failure.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Group 1 of the regex's first match in out. */
	private static String find(String regex, String out) {
		Matcher m = Pattern.compile(regex).matcher(out);
		// Passing out as the message shows the whole child output when the pattern is missing.
		assertTrue(out, m.find());
		return m.group(1);
	}

	@Test
	public void patchedCloseCallsInputStreamClose() throws Exception {
		assertTrue(generated, generated.contains("Wrote: "));
		CtClass cc = new ClassPool(true).makeClass(new FileInputStream(new File(dir, "build/patch/java.base/java/io/FileInputStream.class")));
		final boolean found[] = { false };
		// instrument visits each method call in close; found is an array so the anonymous class
		// can set it.
		cc.getDeclaredMethod("close").instrument(new ExprEditor() {
			public void edit(MethodCall m) {
				found[0] |= m.getClassName().equals("java.io.InputStream") && m.getMethodName().equals("close");
			}
		});
		assertTrue(found[0]);
	}

	@Test
	public void tracksClosedAndLeakedStreams() throws Exception {
		// The relative paths resolve against this JVM's working directory. pom.xml is only a file
		// for LeakMain to open and leave unclosed.
		String out = run("--patch-module", "java.base=" + new File("target/classes").getAbsolutePath() + File.pathSeparator + new File(dir, "build/patch/java.base"),
				"-cp", new File("target/test-classes").getAbsolutePath(), "ca.pelvirex.leak.LeakMain", new File("pom.xml").getAbsolutePath());
		String closed = find("closed stream:\n(stream\\d+): open\n", out);
		assertTrue(out, out.contains(closed + ": closed\n"));
		assertFalse(out, out.contains(closed + ": FAILED"));
		// 0xC8 reads as 200, the range stops at the array's end, skip is clamped, reset goes to the mark.
		assertTrue(out, out.contains("read: 2 200 1 -1 3\n"));
		String leaked = find("leaked stream:\n(stream\\d+): open\n", out);
		// The saved path is relative to dir, the child's working directory.
		String saved = find(leaked + ": FAILED TO CLOSE \\(stack saved to: (debug/unclosed-stream-\\d+\\.txt)\\)", out);
		assertTrue(new String(Files.readAllBytes(new File(dir, saved).toPath())).contains("at ca.pelvirex.leak.LeakMain.main(LeakMain.java:26)"));
		assertTrue(out, out.contains("late read: Stream Closed"));
	}
}
