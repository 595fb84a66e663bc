/* Tests BvvProfiler's regions, slow log and N5 reader proxy; surefire sets the snt.profile properties. */
package sc.fiji.snt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.janelia.saalfeldlab.n5.N5FSReader;
import org.janelia.saalfeldlab.n5.N5Reader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BvvProfiler keeps its statistics in static state that all tests share, so each test starts from
 * a reset and judges results only by what report prints.
 */
public class BvvProfilerTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clearStatistics() {
		BvvProfiler.reset();
	}

	@Test
	public void regionsOnTheEdtFillTheEdtColumnsAndSortByTotal() throws Exception {
		timed("region.worker", 1);
		SwingUtilities.invokeAndWait(() -> timed("region.edt", 10));
		// A token of 0, which start returns when profiling is off, is expected to leave no row at
		// all.
		BvvProfiler.stop("region.untimed", 0);
		final String out = report();
		final String[] edt = row(out, "region.edt");
		final String[] worker = row(out, "region.worker");
		// Cells 5 and 6 are the EDT count and EDT milliseconds; the worker region ran on the test
		// thread, so both stay 0.
		assertEquals("1", edt[5]);
		assertTrue(Long.parseLong(edt[6]) >= 10);
		assertEquals("0", worker[5]);
		assertEquals("0", worker[6]);
		// Rows are sorted by total time, so the 10 ms EDT region comes before the 1 ms worker one.
		assertTrue(out.indexOf("region.edt") < out.indexOf("region.worker"));
		assertFalse(out.contains("region.untimed"));
	}

	@Test
	public void slowLogNamesEdtRegionsAndOnlyFarSlowerWorkerOnes() throws Exception {
		// surefire sets snt.profile.slowMs to 20
		final String out = Stdout.during(() -> {
			// With slowMs at 20, all three 30 ms EDT regions are slow, yet only slow.edt is
			// expected in the log.
			SwingUtilities.invokeAndWait(() -> {
				timed("slow.edt", 30);
				timed("edt.own", 30);
				timed("render.frame", 30);
			});
			// Off the EDT a 30 ms region is expected to stay quiet, while slow.far, at 20 × 20 +
			// 30 = 430 ms, is logged with this thread's name.
			timed("slow.worker", 30);
			timed("slow.far", 20 * 20 + 30);
		});
		// (?s) lets .* span lines, and [\d.,]+ accepts the duration whatever decimal and grouping
		// signs the locale uses.
		assertTrue(out, out.matches("(?s).*slow slow\\.edt: [\\d.,]+ ms on EDT\n.*"));
		assertTrue(out, out.matches("(?s).*slow slow\\.far: [\\d.,]+ ms on " + Thread
			.currentThread().getName() + "\n.*"));
		assertFalse(out.contains("slow.worker"));
		assertFalse(out.contains("edt.own"));
		assertFalse(out.contains("render.frame"));
	}

	@Test
	public void proxyTimesEveryCallAndCountsDecodedChunks() throws Exception {
		// 1M int16 values (2 MB) and 256K int64 values (2 MB)
		dataset("int16", 2 << 20);
		dataset("int64", 2 << 20);
		final N5Reader reader = BvvProfiler.wrap(new N5FSReader(tmp.getRoot().getPath()));
		assertTrue(reader.exists("int16"));
		// 2 << 20 bytes of int16 decode to 1 << 20 values, and the int64 block to 262,144; both
		// are 2 MB, hence 2 chunks and 4 MB.
		assertEquals(1 << 20, reader.readBlock("int16", 0, 0, 0).getNumElements());
		reader.readBlock("int64", 0, 0, 0);
		// No file exists at 0/0/1, so the call throws; n5.readBlock still counts it as its third
		// call, but it adds no decoded chunk.
		assertThrows(IOException.class, () -> reader.readBlock("int16", 0, 0, 1));
		final String out = report();
		assertEquals("1", row(out, "n5.exists")[1]);
		assertEquals("3", row(out, "n5.readBlock")[1]);
		assertTrue(out, out.contains("chunks decoded: 2, 4 MB (avg 2.0 MB each"));
	}

	@Test
	public void resetDropsChunksDecodedBeforeIt() throws Exception {
		dataset("int16", 2 << 20);
		final N5Reader reader = BvvProfiler.wrap(new N5FSReader(tmp.getRoot().getPath()));
		reader.readBlock("int16", 0, 0, 0);
		reader.readBlock("int16", 0, 0, 0);
		// Reset must also drop the two chunks decoded so far, leaving only the 2 MB one read after
		// it.
		BvvProfiler.reset();
		reader.readBlock("int16", 0, 0, 0);
		final String out = report();
		assertTrue(out, out.contains("chunks decoded: 1, 2 MB"));
	}

	@Test
	public void peakConcurrentReadsCountsOverlappingCalls() throws Exception {
		final CyclicBarrier both = new CyclicBarrier(2);
		final N5Reader reader = BvvProfiler.wrap(new N5FSReader(tmp.getRoot().getPath()) {

			@Override
			public boolean exists(final String pathName) {
				try {
					// Each exists call waits here for the other, so both overlap inside the
					// wrapped reader; the timeout makes a lost partner fail instead of hang.
					both.await(5, TimeUnit.SECONDS);
				}
				catch (final Exception ex) {
					throw new IllegalStateException(ex);
				}
				return super.exists(pathName);
			}
		});
		final Thread other = new Thread(() -> reader.exists("a"));
		other.start();
		reader.exists("b");
		other.join();
		assertTrue(report().contains("peak concurrent reads: 2)"));
	}

	/** Writes a dataset of the given type (also its name) with one block at (0, 0, 0). */
	private void dataset(final String type, final int blockBytes) throws IOException {
		// The layout is what N5FSReader reads: a dataType file naming the type, and the block as
		// zero bytes at 0/0/0.
		final Path dir = tmp.getRoot().toPath().resolve(type);
		Files.createDirectories(dir.resolve("0/0"));
		Files.write(dir.resolve("dataType"), type.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("0/0/0"), new byte[blockBytes]);
	}

	private static void timed(final String label, final long ms) {
		final long token = BvvProfiler.start();
		try {
			Thread.sleep(ms);
		}
		catch (final InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
		BvvProfiler.stop(label, token);
	}

	private static String report() throws Exception {
		return Stdout.during(BvvProfiler::report);
	}

	/** The cells of a report row: label, n, total ms, avg ms, max ms, n@EDT, EDT ms. */
	private static String[] row(final String report, final String label) {
		for (final String line : report.split("\n")) {
			// The label is the first whitespace-separated cell, so only labels without spaces can
			// be found.
			final String[] cells = line.trim().split("\\s+");
			if (cells[0].equals(label))
				return cells;
		}
		throw new AssertionError("no row " + label + " in\n" + report);
	}
}
