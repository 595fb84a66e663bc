/* Tests BvvProfiler with profiling off: run by surefire with no snt.profile properties. */
package sc.fiji.snt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.janelia.saalfeldlab.n5.N5FSReader;
import org.janelia.saalfeldlab.n5.N5Reader;
import org.junit.Test;

public class ProfilerOffTest {

	@Test
	public void offTimesNothingAndLeavesTheReaderUnwrapped() throws Exception {
		assertFalse(BvvProfiler.isEnabled());
		// With profiling off, start returns 0 and wrap hands back the same reader.
		assertEquals(0L, BvvProfiler.start());
		final N5Reader reader = new N5FSReader(".");
		assertSame(reader, BvvProfiler.wrap(reader));
		assertEquals("", Stdout.during(() -> {
			// A start 1 ms back would make a real region if profiling were on; with it off, stop
			// and report must print nothing.
			BvvProfiler.stop("region", System.nanoTime() - 1_000_000L);
			BvvProfiler.report();
		}));
	}
}
