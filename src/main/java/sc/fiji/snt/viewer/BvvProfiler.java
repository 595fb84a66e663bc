package sc.fiji.snt.viewer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import javax.swing.SwingUtilities;

import org.janelia.saalfeldlab.n5.N5Reader;

/**
 * Zero-cost-when-off instrumentation for the Big Volume Viewer code paths.
 *
 * <p>
 * Enable with {@code -Dsnt.profile=true}. All output goes to stdout with a
 * {@code [SNT-PROF]} prefix so it can be grepped out of the (very noisy)
 * Fiji.app console.
 * </p>
 * <p>
 * What it measures:
 * </p>
 * <ul>
 * <li><b>Regions</b>: elapsed time for labelled code regions. Each start/stop
 * pair adds to a running total; a periodic summary (and
 * {@link #report()}) dumps totals, counts, averages and max. Regions stopped
 * on the EDT have their cost attributed separately, which is what matters for
 * UI responsiveness.</li>
 * <li><b>N5 reads</b>: a {@link #wrap(N5Reader)} proxy times every call on the
 * reader, tracks the peak number of concurrent calls and tallies the size of
 * the chunks returned by {@code read*} calls.</li>
 * </ul>
 */
public final class BvvProfiler {
	private BvvProfiler() {
	}

	// -- configuration (read once at class load)

	/** Master switch. */
	private static final boolean ENABLED = Boolean.getBoolean("snt.profile");

	/**
	 * Log slow individual regions (those on the EDT, or background ones far
	 * beyond the threshold).
	 */
	private static final boolean LOG_SLOW = ENABLED && Boolean.getBoolean("snt.profile.slow");

	/**
	 * Monitor the EDT. Spawns a probe thread: every 50ms it schedules a no-op on
	 * the EDT and waits. A probe that takes longer than {@link #STALL_MS} means the
	 * EDT was blocked (by a render, hit testing, or anything else) for that whole
	 * time. Optionally dumps the EDT stack on stalls.
	 */
	private static final boolean MONITOR_EDT = ENABLED && Boolean.getBoolean("snt.profile.edt");

	/** Dump the EDT stack when a probe stalls longer than {@link #STALL_MS}. */
	private static final boolean DUMP_EDT = MONITOR_EDT && Boolean.getBoolean("snt.profile.edt.dump");

	/** Threshold beyond which a region logs individually (when LOG_SLOW). */
	private static final long SLOW_NS = Long.getLong("snt.profile.slowMs", 30) * 1_000_000L;

	/** EDT probe stall to trigger an EDT stack dump (ms). */
	private static final long STALL_MS = Long.getLong("snt.profile.stallMs", 150);

	/** Summary report period (seconds). */
	private static final long REPORT_SEC = Long.getLong("snt.profile.reportSec", 10);

	// -- stats

	private static final class Stat {
		final LongAdder count = new LongAdder();
		final LongAdder totalNs = new LongAdder();
		final LongAdder edtCount = new LongAdder();
		final LongAdder edtNs = new LongAdder();
		final AtomicLong maxNs = new AtomicLong();
	}

	private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();
	private static final LongAdder DECODED_BYTES = new LongAdder();
	private static final LongAdder DECODED_CHUNKS = new LongAdder();

	/** Reads currently in flight (through the wrapped reader). */
	private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
	private static final AtomicInteger PEAK_IN_FLIGHT = new AtomicInteger();

	private static boolean monitorsStarted;

	/** True when profiling is active. */
	public static boolean isEnabled() {
		return ENABLED;
	}

	/**
	 * Starts the background reporter and (if enabled) the EDT monitor. Idempotent.
	 */
	public static synchronized void startIfEnabled() {
		// Synchronized with the flag so concurrent callers start the threads only once.
		if (!ENABLED || monitorsStarted)
			return;
		monitorsStarted = true;
		if (MONITOR_EDT)
			daemon("SNT-prof-edt-monitor", BvvProfiler::edtMonitorLoop);
		daemon("SNT-prof-reporter", BvvProfiler::reporterLoop);
	}

	// -- timing API

	/** Begins a region; returns a token to pass to {@link #stop}. Cheap. */
	public static long start() {
		return ENABLED ? System.nanoTime() : 0L;
	}

	/**
	 * Ends a region started with {@link #start()}. {@code label} identifies the
	 * region; time spent on the EDT is also attributed separately. No-op when
	 * disabled.
	 *
	 * @param label region label
	 * @param token value returned by {@link #start()}
	 */
	public static void stop(final String label, final long token) {
		// A token of 0 comes from start() while disabled and marks a region that was never timed.
		if (!ENABLED || token == 0)
			return;
		final long dt = System.nanoTime() - token;
		// Attribution follows the thread that stops the region, not the one that started it.
		final boolean edt = SwingUtilities.isEventDispatchThread();
		record(label, dt, edt);
	}

	private static void record(final String label, final long dt, final boolean edt) {
		final Stat s = STATS.computeIfAbsent(label, k -> new Stat());
		s.count.increment();
		s.totalNs.add(dt);
		// Lock-free running maximum; safe when several threads stop the same label at once.
		s.maxNs.accumulateAndGet(dt, Math::max);
		if (edt) {
			s.edtCount.increment();
			s.edtNs.add(dt);
		}
		// Individual slow-logs only for EDT regions (those affect responsiveness)
		// or for background regions far beyond the threshold
		if (LOG_SLOW && dt > SLOW_NS && (edt || dt > 20 * SLOW_NS) && !label.startsWith("edt.") && !label.startsWith(
				"render."))
			out(String.format("slow %s: %.1f ms on %s", label, dt / 1e6, edt ? "EDT" : Thread
				.currentThread().getName()));
	}

	// -- reporting

	/** Prints current statistics to stdout. */
	public static void report() {
		if (STATS.isEmpty())
			return;
		final List<Map.Entry<String, Stat>> rows = new ArrayList<>(STATS.entrySet());
		rows.sort(Comparator.comparingLong((Map.Entry<String, Stat> e) -> e.getValue().totalNs.sum())
			.reversed());
		final StringBuilder sb = new StringBuilder("summary (peak concurrent reads: ") //
			.append(PEAK_IN_FLIGHT.get()) //
			.append(")\n");
		sb.append(String.format("  %-34s %8s %10s %9s %9s %8s %9s%n", "label", "n",
			"total ms", "avg ms", "max ms", "n@EDT", "EDT ms"));
		for (final Map.Entry<String, Stat> e : rows) {
			final Stat s = e.getValue();
			final long n = s.count.sum();
			sb.append(String.format("  %-34s %8d %10.0f %9.2f %9.1f %8d %9.0f%n", e
				.getKey(), n, s.totalNs.sum() / 1e6, n == 0 ? 0 : s.totalNs.sum() / 1e6 /
					n, s.maxNs.get() / 1e6, s.edtCount.sum(), s.edtNs.sum() / 1e6));
		}
		final long chunks = DECODED_CHUNKS.sum();
		if (chunks > 0) {
			final double mb = DECODED_BYTES.sum() / (1024.0 * 1024.0);
			sb.append(String.format("  chunks decoded: %d, %.0f MB (avg %.1f MB each, uncompressed)%n",
				chunks, mb, mb / chunks));
		}
		out(sb.toString());
	}

	/** Clears all statistics. */
	public static void reset() {
		// IN_FLIGHT is left alone because calls still in flight will decrement it.
		STATS.clear();
		DECODED_BYTES.reset();
		DECODED_CHUNKS.reset();
		PEAK_IN_FLIGHT.set(0);
	}

	// -- N5 reader proxy

	/**
	 * Wraps an {@link N5Reader} so every call on it is timed and counted.
	 * Returns {@code reader} unchanged when profiling is disabled.
	 * <p>
	 * Calls are tallied as {@code n5.<method name>}. Chunk decode counts for
	 * {@code read*} calls come from the returned block's own size.
	 * </p>
	 *
	 * @param reader the reader to wrap (may be {@code null})
	 * @return wrapped (or the same) reader
	 */
	public static N5Reader wrap(final N5Reader reader) {
		if (!ENABLED || reader == null)
			return reader;
		try {
			// A set because Proxy rejects duplicate interfaces; insertion order keeps the
			// interface list stable.
			final Set<Class<?>> ifaces = new LinkedHashSet<>();
			// getInterfaces() returns only directly declared interfaces, so walk the superclass
			// chain too; the proxy must implement all of them or casts to more specific reader
			// interfaces would fail.
			for (Class<?> c = reader.getClass(); c != null; c = c.getSuperclass())
				collectInterfaces(c, ifaces);
			// Non-visible or conflicting interfaces make this throw IllegalArgumentException,
			// caught below so the unwrapped reader is used instead.
			return (N5Reader) Proxy.newProxyInstance(reader.getClass().getClassLoader(),
				ifaces.toArray(new Class<?>[0]), (instance, method, args) -> {
					final long t0 = System.nanoTime();
					final int n = IN_FLIGHT.incrementAndGet();
					PEAK_IN_FLIGHT.accumulateAndGet(n, Math::max);
					Object result = null;
					try {
						result = method.invoke(reader, args);
						return result;
					}
					catch (final InvocationTargetException ex) {
						// Rethrow the reader's own exception so callers see the original type; an
						// InvocationTargetException leaving the handler would reach them wrapped
						// in UndeclaredThrowableException.
						throw ex.getCause();
					}
					finally {
						// Decremented in finally so a throwing call cannot leave the in-flight
						// count permanently raised.
						IN_FLIGHT.decrementAndGet();
						stop("n5." + method.getName(), t0);
						// result stays null when the call threw, so failed reads are timed but
						// never counted as decoded chunks.
						if (result != null && method.getName().startsWith("read"))
							countDecoded(method, result);
					}
				});
		}
		catch (final RuntimeException ex) {
			out("could not proxy N5 reader: " + ex);
			return reader;
		}
	}

	/** Counts decoded bytes for chunk-reading calls. */
	private static void countDecoded(final Method method, final Object chunk) {
		try {
			final Class<?> type = method.getReturnType();
			// Looked up on the declared return type; a read* method whose type lacks these methods
			// throws here and is skipped by the catch.
			final Object elements = type.getMethod("getNumElements").invoke(chunk);
			final Object data = type.getMethod("getData").invoke(chunk);
			if (!(elements instanceof Number) || data == null)
				return;
			final Class<?> c = data.getClass().getComponentType();
			if (c == null)
				return;
			// Element size from the array's component type, e.g. a 64x64x64 short block is 262144
			// elements x 2 = 524288 bytes (0.5 MB). Any type not listed counts as 4 bytes.
			final int bytes = (c == byte.class) ? 1 : (c == short.class || c == char.class) ? 2
				: (c == long.class || c == double.class) ? 8 : 4;
			DECODED_BYTES.add(((Number) elements).longValue() * bytes);
			DECODED_CHUNKS.increment();
		}
		catch (ReflectiveOperationException | RuntimeException ignore) {
			// Not a chunk read, or a different N5 variant - ignore silently.
		}
	}

	private static void collectInterfaces(final Class<?> c, final Set<Class<?>> into) {
		for (final Class<?> i : c.getInterfaces()) {
			// add() returns false for an interface already seen, which stops re-walking shared
			// super-interfaces.
			if (into.add(i))
				collectInterfaces(i, into);
		}
	}

	// -- background threads

	private static void daemon(final String name, final Runnable r) {
		final Thread t = new Thread(r, name);
		// Daemon threads so the profiler never keeps the JVM alive on exit.
		t.setDaemon(true);
		t.start();
	}

	private static void reporterLoop() {
		while (true) {
			try {
				TimeUnit.SECONDS.sleep(REPORT_SEC);
			}
			catch (final InterruptedException ex) {
				return;
			}
			report();
		}
	}

	private static void edtMonitorLoop() {
		// A 50ms heartbeat recording real EDT responsiveness: each probe is a
		// no-op scheduled on the EDT; its latency is the time the EDT was busy
		// with the work queued ahead of it - which is what the user perceives
		// as lag.
		//
		// Responsiveness is best judged from the *tail* of the latency
		// distribution (the edt.stall row and its max in {@link #report}, plus
		// the dominant non-probe edt.* rows), not the mean.
		try {
			while (true) {
				TimeUnit.MILLISECONDS.sleep(50);
				final CountDownLatch done = new CountDownLatch(1);
				final long t0 = System.nanoTime();
				SwingUtilities.invokeLater(done::countDown);
				boolean stalled = false;
				boolean dumpedAll = false;
				long waited = 0;
				// Waits in STALL_MS slices; each timeout adds one slice to the estimated block
				// time.
				while (!done.await(STALL_MS, TimeUnit.MILLISECONDS)) {
					waited += STALL_MS;
					// Dumps on the first timeout, then about once per second: with 150 ms slices,
					// at 150, 1050, 2100 and 3000 ms, where waited % 1000 < 150.
					if (DUMP_EDT && (!stalled || waited % 1000 < STALL_MS))
						dumpEdt(waited);
					// Once the EDT has been unresponsive for 3 seconds, show once
					// what the other viewer-related threads are doing
					if (DUMP_EDT && !dumpedAll && waited >= 3000) {
						dumpedAll = true;
						dumpWorkers(waited);
					}
					stalled = true;
				}
				// Probe ran only after the EDT drained everything ahead of it, so
				// this latency is the true wait of the *last* event that arrived
				final long latency = System.nanoTime() - t0;
				// Recorded as EDT time even though measured here, so probe latency lands in the
				// EDT columns. The "edt." prefix keeps it out of individual slow logs.
				record("edt.probe latency", latency, true);
				if (stalled) {
					// The label carries the threshold, e.g. "edt.stall >150 ms", so runs with
					// different thresholds are not merged.
					record("edt.stall >" + STALL_MS + " ms", latency, true);
					if (DUMP_EDT)
						out(String.format("EDT recovered after %.0f ms", latency / 1e6));
				}
			}
		}
		catch (final InterruptedException ex) {
			// shutting down
		}
	}

	/**
	 * Dumps the EDT's stack trace when it has been blocked for the given duration.
	 * The thread is already blocked, so the trace it reports is the blocking frame.
	 */
	private static void dumpEdt(final long waitedMs) {
		Thread edt = null;
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			// The EDT is found by thread name; the first match is used.
			if (t.getName().startsWith("AWT-EventQueue")) {
				edt = t;
				break;
			}
		}
		if (edt == null)
			return;
		final ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(edt
			.getId(), 25);
		if (ti == null)
			return;
		final StringBuilder sb = new StringBuilder("EDT unresponsive for >").append(
			waitedMs).append(" ms, state=").append(ti.getThreadState());
		if (ti.getLockName() != null) {
			sb.append(", waiting on ").append(ti.getLockName());
			if (ti.getLockOwnerName() != null)
				sb.append(" held by '").append(ti.getLockOwnerName()).append("'");
		}
		sb.append('\n');
		for (final StackTraceElement f : ti.getStackTrace())
			sb.append("    at ").append(f).append('\n');
		out(sb.toString());
	}

	/**
	 * Dumps the top frames of every non-EDT thread running viewer-related code
	 * while the EDT has been unresponsive - to show what the pool is busy with
	 * during a stall.
	 */
	private static void dumpWorkers(final long waitedMs) {
		// Monitors and synchronizers are not collected, and stacks are cut at 40 frames.
		final ThreadInfo[] all = ManagementFactory.getThreadMXBean()
			.dumpAllThreads(false, false, 40);
		final StringBuilder sb = new StringBuilder(
			"ALL THREADS during EDT stall >").append(waitedMs).append(" ms\n");
		int shown = 0;
		// Idle pool workers (blocked on a queue, judged from the 1st and 4th
		// frames) collapse to a one-line summary
		final Map<String, Integer> idle = new TreeMap<>();
		for (final ThreadInfo ti : all) {
			if (ti.getThreadName().startsWith("AWT-EventQueue"))
				continue;
			// show only threads entangled with the viewer code; unrelated threads
			// would drown the report
			boolean relevant = false;
			final StackTraceElement[] st = ti.getStackTrace();
			for (final StackTraceElement f : st) {
				final String c = f.getClassName();
				if (c.startsWith("bvv.") || c.startsWith("bdv.") || c.startsWith(
					"net.imglib2.cache") || c.startsWith("org.janelia.saalfeldlab.n5") ||
					c.startsWith("sc.fiji.snt"))
				{
					relevant = true;
					break;
				}
			}
			if (!relevant)
				continue;
			// Frames 0 and 3 together are enough to recognise a worker parked in a queue take().
			final String top = st.length > 0 ? st[0] + (st.length > 3 ? " < " + st[3]
				: "") : "?";
			if (top.contains("LinkedBlockingQueue") || top.contains(
				"PriorityBlockingQueue"))
			{
				// Strip the numeric suffix so pool workers group together, e.g. "pool-3-thread-12"
				// becomes "pool-3-thread".
				idle.merge(ti.getThreadName()
					.replaceAll("[-_ ]?\\d+$", ""), 1, Integer::sum);
				continue;
			}
			// Caps detailed output at 40 threads; the loop keeps going so idle workers are still
			// tallied.
			if (shown++ >= 40)
				continue;
			sb.append("  thread '").append(ti.getThreadName()).append("' ") //
				.append(ti.getThreadState());
			if (ti.getLockName() != null)
				sb.append(" on ").append(ti.getLockName());
			if (ti.getLockOwnerName() != null)
				sb.append(" held by '").append(ti.getLockOwnerName()).append("'");
			sb.append('\n');
			int n = 0;
			for (final StackTraceElement f : st) {
				sb.append("      at ").append(f).append('\n');
				if (++n >= 14)
					break;
			}
		}
		sb.append("  (idle queue workers: ").append(idle).append(")\n");
		out(sb.toString());
	}

	private static void out(final String msg) {
		System.out.println("[SNT-PROF] " + msg);
	}
}
