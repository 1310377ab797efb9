package ca.pelvirex.leak;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Run by InputStreamGeneratorTest with the patches in java.base: closes a ByteArrayInputStream at
 * once and leaks a FileInputStream on args[0] past the tracker's 30 s. Its package is not one that
 * the patches put in java.base.
 */
public class LeakMain {
	public static void main(String args[]) throws Exception {
		System.out.println("closed stream:");
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 1, (byte) 0xC8, 3 }, 1, 5);
		int available = in.available();
		int first = in.read();
		in.mark(0);
		long skipped = in.skip(9);
		int end = in.read();
		in.reset();
		int again = in.read();
		in.close();
		System.out.println("read: " + available + " " + first + " " + skipped + " " + end + " " + again);
		System.out.println("leaked stream:");
		FileInputStream leak = new FileInputStream(args[0]);
		Thread.sleep(32000);
		try {
			leak.read();
		} catch (IOException e) {
			System.out.println("late read: " + e.getMessage());
		}
	}
}
