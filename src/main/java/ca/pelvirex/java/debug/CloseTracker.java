/*
 * Tracks whether one input stream gets closed, reporting streams that are still open 30 seconds
 * after creation. The constructor gives each tracker a sequential id and keeps only the outermost
 * frame of a stack trace captured there. It then starts a daemon thread whose run method sleeps
 * out the deadline. setClosed sets the closed flag and interrupts that sleep, so run finds the
 * flag set and does nothing. Otherwise run saves the creating frame to a file under debug/ and
 * closes the stream itself.
 */
package ca.pelvirex.java.debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class CloseTracker implements Runnable {
	private static int count = 0;
	private static boolean spewed = false;
	private final String createStack;
	private final Thread thread;
	private final InputStream in;
	private boolean closed;
	private final String id;
	private boolean ignore = false;

	public CloseTracker(InputStream in) {
		// The last trace line is the bottom of the call stack, the outermost caller that led to
		// this stream being opened.
		String ts[] = getStackTrace(new RuntimeException("here")).trim().split("\n");
		synchronized (CloseTracker.class) {
			// Incrementing under the class lock gives concurrent constructions distinct ids.
			id = "stream" + ++count;
		}
		createStack = ts[ts.length - 1].trim();
		// A trimmed frame reads like "at java.lang.Thread.run(...)", so a stream whose outermost
		// caller is in a java. package is never reported.
		if (createStack.contains(" java.")) {
			ignore = true;
		}
		if (System.out != null) {
			System.out.println(id + ": open");
		}
		this.thread = new Thread(this, "close-tracker");
		// A daemon thread does not keep the JVM running while it waits.
		this.thread.setDaemon(true);
		this.thread.start();
		this.in = in;
	}

	public void run() {
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
		}
		if (!closed) {
			if (ignore) {
				return;
			}
			int hash = createStack.trim().hashCode();
			if (hash < 0) {
				hash *= -1;
			}
			String fn = "debug/unclosed-stream-" + hash + ".txt";
			File outFile = new File(fn);
			// The existing file acts as a record, so each distinct creating frame is written once
			// and later leaks only print a notice.
			if (!outFile.exists()) {
				outFile.getParentFile().mkdirs();
				try {
					PrintWriter out = new PrintWriter(new FileWriter(outFile));
					try {
						out.println(this.id + ": " + this.createStack);
					} finally {
						out.flush();
						out.close();
					}
				} catch (IOException e) {
					System.err.println(id + ": " + "Input stream was not closed in time.  Created " + createStack.trim());
					e.printStackTrace();
				}
				if (System.out != null) {
					System.out.println(this.id + ": FAILED TO CLOSE (stack saved to: " + fn + ")");
				}
			} else {
				if (System.out != null) {
					System.out.println(this.id + ": FAILED TO CLOSE (stack already saved to: " + fn + ")");
				}
			}
			try {
				// Once reported, the stream is closed here on its owner's behalf.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public static String getStackTrace(Throwable t) {
		return getStackTrace(t, -1);
	}

	/**
	 * With numLines of zero or less the full trace is returned; otherwise only "\tat" frame lines
	 * are kept, so message and "Caused by" lines are dropped, and "\t..." is appended when the
	 * limit is reached (numLines 2 over five frames gives two frames then "\t...").
	 */
	public static String getStackTrace(Throwable t, int numLines) {
		String result = "";
		if (t == null) {
			return null;
		}

		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String trace = sw.toString();

		if (numLines > 0) {
			BufferedReader lines = new BufferedReader(new StringReader(trace));
			String currLine = null;
			int numRead = 0;
			try {
				currLine = lines.readLine();
				while (currLine != null && numRead < numLines) {
					if (currLine.startsWith("\tat")) {
						result += (currLine + "\n");
						numRead++;
					}
					currLine = lines.readLine();
				}
				if (numRead == numLines) {
					result += "\t...";
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		} else {
			result = trace;
		}
		return result;
	}

	/**
	 * Only the first call prints and interrupts the waiting thread; repeated calls do nothing.
	 */
	public void setClosed() {
		if (!closed) {
			if (System.out != null) {
				System.out.println(this.id + ": closed");
			}
			this.closed = true;
			this.thread.interrupt();
		}
	}
}
