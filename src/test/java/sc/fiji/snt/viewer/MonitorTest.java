/* Tests BvvProfiler's background reporter and EDT monitor; surefire sets the snt.profile properties. */
package sc.fiji.snt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class MonitorTest {

	@Test
	public void reporterPrintsTheSummaryEveryPeriodFromOneThread() throws Exception {
		// surefire sets snt.profile.reportSec to 1
		final String out = Stdout.during(() -> {
			BvvProfiler.startIfEnabled();
			// Calling it twice must still leave one reporter thread, as the thread count below
			// checks.
			BvvProfiler.startIfEnabled();
			BvvProfiler.stop("region.reported", BvvProfiler.start());
			// With a 1 s period, 2.5 s leaves time for at least two printed summaries.
			Thread.sleep(2500);
		});
		assertTrue(out, count(out, "region.reported") >= 2);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName()
			.equals("SNT-prof-reporter")).count());
	}

	@Test
	public void edtMonitorRecordsAndDumpsAStall() throws Exception {
		// surefire sets snt.profile.stallMs to 100, with the EDT dump on
		final String out = Stdout.during(() -> {
			BvvProfiler.startIfEnabled();
			SwingUtilities.invokeAndWait(() -> {
				try {
					// Holding the EDT 3.5 s with stallMs at 100 is expected to give one
					// all-threads dump, not one per probe, with this lambda in the EDT stack.
					Thread.sleep(3500);
				}
				catch (final InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
			});
			// Gives the monitor time to record the recovery before report prints.
			Thread.sleep(300);
			BvvProfiler.report();
		});
		assertTrue(out, out.contains("EDT unresponsive for >100 ms"));
		assertTrue(out, out.contains("MonitorTest.lambda$"));
		assertTrue(out, out.contains("EDT recovered after"));
		assertEquals(out, 1, count(out, "ALL THREADS during EDT stall"));
		assertTrue(out, out.contains("edt.probe latency"));
		assertTrue(out, out.contains("edt.stall >100 ms"));
	}

	private static int count(final String text, final String part) {
		// Limit -1 keeps trailing empty strings, so a match at the very end of the text still
		// counts.
		return text.split(part, -1).length - 1;
	}
}
