/* Test helper: collects what is printed to stdout, background threads included, while test code runs. */
package sc.fiji.snt.viewer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class Stdout {
	private Stdout() {
	}

	interface Action {
		void run() throws Exception;
	}

	static String during(final Action action) throws Exception {
		final PrintStream old = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			action.run();
		}
		finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
