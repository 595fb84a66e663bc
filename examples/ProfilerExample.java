/*
 * Example: does a viewer's part with BvvProfiler and no more. It reads the blocks named on its
 * command line through a wrapped N5FSReader from a few worker threads, holds the EDT for a while
 * inside a timed region, prints the report and exits. Run it as the README shows.
 *
 * Usage: ProfilerExample <basePath> <dataset> <edtHoldMs> <block>...
 * where a block is its grid position, e.g. 0,0,0
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.janelia.saalfeldlab.n5.N5FSReader;
import org.janelia.saalfeldlab.n5.N5Reader;

import sc.fiji.snt.viewer.BvvProfiler;

public final class ProfilerExample {

	public static void main(final String[] args) throws Exception {
		BvvProfiler.startIfEnabled();
		final N5Reader reader = BvvProfiler.wrap(new N5FSReader(args[0]));
		final ExecutorService workers = Executors.newFixedThreadPool(3);
		for (final String block : Arrays.copyOfRange(args, 3, args.length)) {
			final long[] position = Arrays.stream(block.split(",")).mapToLong(Long::parseLong)
				.toArray();
			workers.submit(() -> {
				try {
					reader.readBlock(args[1], position);
				}
				catch (final IOException ex) {
					System.out.println("could not read block " + block + ": " + ex);
				}
			});
		}
		final long holdMs = Long.parseLong(args[2]);
		SwingUtilities.invokeAndWait(() -> {
			final long token = BvvProfiler.start();
			try {
				Thread.sleep(holdMs);
			}
			catch (final InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			BvvProfiler.stop("example.edt hold", token);
		});
		workers.shutdown();
		workers.awaitTermination(1, TimeUnit.MINUTES);
		// Gives the EDT monitor time to record the probe that waited behind the hold.
		Thread.sleep(200);
		BvvProfiler.report();
		System.exit(0);
	}
}
