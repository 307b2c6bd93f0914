/*
 * Drives SynJobLoader chains under Robolectric with task subclasses that append a line to the
 * shared static events list each time they start or are removed, then compares that list with the
 * expected order, threads and parameters. Each test gets a fresh loader on a single worker thread
 * named "pool", and setUp clears events first. Some events land only after the main looper runs
 * posted work, such as broadcasts, removals started off the main thread and tasks after a worker,
 * so those tests idle the looper or call awaitEvents. Receiver counts and sent intents come from
 * the application's shadow.
 */
package qyc.synjob;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's jobs as an app uses them: tasks are loaded into a SynJobLoader and started
 * through its SynJobContext or by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SynJobLoaderTest {
	/** What the tasks did, in order: "Task@thread:parm", "Task removed@thread:parm". */
	static final List<String> events = new ArrayList<String>();

	private Application app;
	private ExecutorService pool;
	/**
	 * Built in setUp on the pool executor; tests that need a null executor build their own
	 * loaders.
	 */
	private SynJobLoader loader;

	/**
	 * The main looper is recorded as "ui" and other threads by name, and only the first parameter
	 * is kept, a Bundle giving its "k" string. With no parameters no colon is added, so removeAll
	 * yields "UiA removed@ui". notifyAll under the events lock wakes awaitEvents, which waits on
	 * the same monitor.
	 */
	static void record(String what, Object... parm) {
		String thread = Looper.myLooper() == Looper.getMainLooper() ? "ui"
				: Thread.currentThread().getName();
		String text = what + "@" + thread;
		if (parm.length > 0) {
			Object first = parm[0];
			text += ":" + (first instanceof Bundle ? ((Bundle) first).getString("k") : first);
		}
		synchronized (events) {
			events.add(text);
			events.notifyAll();
		}
	}

	/** Records its start and removal, and hands its parameters on. */
	public abstract static class Step extends SynJobTask {
		@Override
		public void onStart(Object... parm) {
			record(getClass().getSimpleName(), parm);
			// Passes the same parameters on, so each task in a plain chain records the value given
			// to startJob.
			toNextJob(parm);
		}

		@Override
		public void onRemoved(Object... parm) {
			record(getClass().getSimpleName() + " removed", parm);
		}
	}

	public static class UiA extends Step {
		@Override
		public boolean inUIThread() {
			// UiB, UiC and UiD add nothing but a class of their own, needed because a chain
			// refuses a class it already holds.
			return true;
		}
	}

	public static class UiB extends UiA {
	}

	public static class UiC extends UiA {
	}

	public static class UiD extends UiA {
	}

	/** A worker task that hands new parameters on. */
	public static class Worker extends Step {
		@Override
		public boolean inUIThread() {
			return false;
		}

		@Override
		public void onStart(Object... parm) {
			record("Worker", parm);
			// Replaces the parameters, so the next task records "after p"; parm[0] must exist, and
			// both starts that reach a Worker pass one.
			toNextJob("after " + parm[0]);
		}
	}

	/** Puts UiB before UiC in its own chain while it runs. */
	public static class Inserter extends UiA {
		@Override
		public void onStart(Object... parm) {
			// Inserts into its own running chain; the expected order puts UiB right after the
			// Inserter and before UiC in that same run.
			loadJobBefore(jobName(), UiB.class, UiC.class);
			super.onStart(parm);
		}
	}

	/** Starts the chain "other" with its context's package name. */
	public static class Starter extends UiA {
		@Override
		public void onStart(Object... parm) {
			// No toNextJob call, so nothing after the Starter in its chain runs; the package name
			// becomes the parameter that "other" records.
			startJob("other", context().getPackageName());
		}
	}

	/** Runs once, then takes itself out of its chain. */
	public static class OneShot extends UiA {
		@Override
		public void onStart(Object... parm) {
			// Hands on first, so the rest of the chain runs before the removal, whose onRemoved
			// then records "self".
			super.onStart(parm);
			removeSelf("self");
		}
	}

	public static class PrivateConstructor extends UiA {
		/**
		 * The loader cannot build this class, so loading it is refused and logged.
		 */
		private PrivateConstructor() {
		}
	}

	public static class NeedsArgument extends UiA {
		public NeedsArgument(String argument) {
		}
	}

	@Before
	public void setUp() {
		events.clear();
		app = RuntimeEnvironment.getApplication();
		// One named thread, so worker tasks record "pool".
		pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "pool"));
		loader = new SynJobLoader(app, pool);
	}

	@After
	public void tearDown() {
		pool.shutdownNow();
	}

	/** Idles the main looper until the tasks have recorded count events. */
	private static List<String> awaitEvents(int count) throws InterruptedException {
		// Each pass idles the main looper so posted work runs, then waits up to 20 ms on the
		// events monitor; wait releases the lock, letting a pool thread record meanwhile. The live
		// list is returned, not a copy.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		synchronized (events) {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (events.size() >= count)
					return events;
				if (System.nanoTime() > deadline)
					fail("only " + events + " happened");
				events.wait(20);
			}
		}
	}

	private static Bundle bundle(String value) {
		Bundle bundle = new Bundle();
		bundle.putString("k", value);
		return bundle;
	}

	/** Runs action on a thread of its own and returns what it threw, if anything. */
	private static Throwable offMainThread(Runnable action) throws InterruptedException {
		// Catching Throwable lets a test read the exception a constructor threw; join ensures it
		// is set before returning.
		final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread thread = new Thread(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		thread.start();
		thread.join();
		return thrown.get();
	}

	private int receivers() {
		return shadowOf(app).getRegisteredReceivers().size();
	}

	@Test
	public void loaderRegistersOnMainThreadOnlyAndRemoveAllUnregisters() throws Exception {
		int before = receivers();
		// A null executor is accepted, and building on the main thread adds one receiver.
		SynJobLoader second = new SynJobLoader(app, null);
		assertEquals(before + 1, receivers());

		// Built off the main thread the loader throws and registers nothing.
		assertTrue(offMainThread(() -> new SynJobLoader(app, null)) instanceof RuntimeException);
		assertEquals(before + 1, receivers());

		// Off the main thread the shutdown is posted to it.
		offMainThread(() -> second.removeAll());
		// Idling runs the posted shutdown, which removes the receiver.
		ShadowLooper.idleMainLooper();
		assertEquals(before, receivers());
	}

	@Test
	public void chainRunsInLoadOrderWithInsertionsBeforeAClassOrAtTheHead() {
		loader.loadJobLast("job", Inserter.class);
		loader.loadJobLast("job", new UiC());
		// UiA goes before the Inserter and a null before-class puts UiD at the head, giving UiD,
		// UiA, Inserter, UiC, into which the Inserter adds UiB before UiC at run time.
		loader.loadJobBefore("job", new UiA(), Inserter.class);
		loader.loadJobBefore("job", UiD.class, null);
		loader.synJobContext().startJob("job", "p");
		assertEquals(asList("UiD@ui:p", "UiA@ui:p", "Inserter@ui:p", "UiB@ui:p", "UiC@ui:p"), events);

		// A before-class that is not in the chain puts the task at its end.
		events.clear();
		loader.loadJobLast("other", UiA.class);
		loader.loadJobBefore("other", UiB.class, UiC.class);
		loader.synJobContext().startJob("other", "q");
		assertEquals(asList("UiA@ui:q", "UiB@ui:q"), events);
	}

	@Test
	public void chainRefusesARepeatedClassAnUnbuildableClassAndAnEmptyName() {
		ShadowLog.clear();
		loader.loadJobLast("job", UiA.class);
		loader.loadJobLast("job", new UiA());
		loader.loadJobBefore("job", UiA.class, null);
		loader.loadJobLast("job", PrivateConstructor.class);
		loader.loadJobLast("job", NeedsArgument.class);
		loader.loadJobBefore("job", NeedsArgument.class, null);
		loader.loadJobLast("", UiB.class);
		loader.loadJobBefore("", UiB.class, null);
		loader.synJobContext().startJob("job", "p");
		assertEquals(asList("UiA@ui:p"), events);
		// Seven refusals: two repeats of UiA, the private constructor, two NeedsArgument loads and
		// two empty names, each logged once under "SynJob".
		assertEquals(7, ShadowLog.getLogsForTag("SynJob").size());
	}

	@Test
	public void chainHandsNewParametersToEachTaskOnTheThreadItAsksFor() throws Exception {
		loader.loadJobLast("job", Worker.class);
		loader.loadJobLast("job", UiA.class);
		loader.synJobContext().startJob("job", "p");
		// The worker records on "pool" and UiA follows on the main thread with the worker's new
		// parameter, a hop that needs the looper idled.
		assertEquals(asList("Worker@pool:p", "UiA@ui:after p"), awaitEvents(2));

		events.clear();
		// Without an executor the worker runs on a new thread with Thread's default name.
		SynJobLoader threads = new SynJobLoader(app, null);
		threads.loadJobLast("job", UiA.class);
		threads.loadJobLast("job", Worker.class);
		threads.synJobContext().startJob("job", "q");
		awaitEvents(2);
		assertEquals("UiA@ui:q", events.get(0));
		assertTrue(events.get(1), events.get(1).matches("Worker@Thread-\\d+:q"));
	}

	@Test
	public void startJobRefusesAnEmptyName() {
		assertThrows(RuntimeException.class, () -> loader.synJobContext().startJob(null, "p"));
		assertThrows(RuntimeException.class, () -> loader.synJobContext().startJob("", "p"));
	}

	@Test
	public void taskStartsAnotherChainWithItsLoadersContext() {
		loader.loadJobLast("job", Starter.class);
		loader.loadJobLast("other", UiA.class);
		loader.synJobContext().startJob("job");
		assertEquals(asList("UiA@ui:" + app.getPackageName()), events);
	}

	@Test
	public void broadcastStartsTheChainOfTheLoaderHoldingTheName() {
		loader.loadJobLast("job", UiA.class);
		SynJobContext.getDefault(app).startJob("job", bundle("b"));
		ShadowLooper.idleMainLooper();
		assertEquals(asList("UiA@ui:b"), events);
	}

	@Test
	public void nameThisLoaderLacksGoesByBroadcastOnlyWithABundle() {
		SynJobLoader holder = new SynJobLoader(app, null);
		holder.loadJobLast("job", UiA.class);
		loader.synJobContext().startJob("job", "not a bundle");
		ShadowLooper.idleMainLooper();
		// loader holds no "job", so a start without a Bundle does nothing, while one with a Bundle
		// is broadcast and reaches holder's chain.
		assertTrue(events.isEmpty());
		loader.synJobContext().startJob("job", bundle("b"));
		ShadowLooper.idleMainLooper();
		assertEquals(asList("UiA@ui:b"), events);
	}

	@Test
	public void removeJobTellsEachTaskInOrderOnTheMainThread() throws Exception {
		loader.loadJobLast("job", UiB.class);
		loader.loadJobLast("job", UiA.class);
		// Started off the main thread, the removals appear only after idling, in load order.
		offMainThread(() -> loader.removeJob("job", "r"));
		ShadowLooper.idleMainLooper();
		assertEquals(asList("UiB removed@ui:r", "UiA removed@ui:r"), events);
	}

	@Test
	public void singleRemovalsKeepTheRestRunningAndAnEmptiedChainGoesByBroadcast() {
		SynJobTask b = new UiB();
		loader.loadJobLast("job", UiA.class);
		loader.loadJobLast("job", b);
		loader.loadJobLast("job", UiC.class);
		loader.loadJobLast("job", OneShot.class);
		loader.loadJobLast("job", UiD.class);
		// b is removed by instance and UiC by class; their onRemoved calls appear only after
		// idling, behind this run of UiA, OneShot and UiD.
		loader.removeJobSingle(b, "r1");
		loader.removeJobSingle("job", UiC.class, "r2");
		loader.synJobContext().startJob("job", "p");
		ShadowLooper.idleMainLooper();
		assertEquals(asList("UiA@ui:p", "OneShot@ui:p", "UiD@ui:p", "UiB removed@ui:r1",
				"UiC removed@ui:r2", "OneShot removed@ui:self"), events);

		events.clear();
		loader.synJobContext().startJob("job", "q");
		// OneShot is no longer in the chain by the second start.
		assertEquals(asList("UiA@ui:q", "UiD@ui:q"), events);
		loader.removeJobSingle("job", UiA.class, "r");
		loader.removeJobSingle("job", UiD.class, "r");
		// Emptying the chain sends nothing by itself.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		// With "job" gone from this loader, a Bundle start goes by broadcast, naming the chain
		// under BROADCAST_KEY_JOBTAG.
		loader.synJobContext().startJob("job", bundle("b"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("job", sent.get(0).getStringExtra(SynJobContext.BROADCAST_KEY_JOBTAG));

		// A lone task stays when another class is named.
		ShadowLooper.idleMainLooper();
		// Idling first lets the removals of UiA and UiD record before the list is cleared.
		events.clear();
		loader.loadJobLast("solo", UiA.class);
		loader.removeJobSingle("solo", UiB.class, "r");
		ShadowLooper.idleMainLooper();
		loader.synJobContext().startJob("solo", "s");
		assertEquals(asList("UiA@ui:s"), events);
	}

	@Test
	public void removeAllEmptiesTheLoaderAndTellsEveryTask() {
		int before = receivers();
		loader.loadJobLast("job", UiA.class);
		loader.loadJobLast("job", UiB.class);
		loader.loadJobLast("solo", UiC.class);
		loader.removeAll();
		// removeAll unregisters this loader's receiver.
		assertEquals(before - 1, receivers());
		// Sorted because the test does not rely on the order across the two chains.
		events.sort(null);
		assertEquals(asList("UiA removed@ui", "UiB removed@ui", "UiC removed@ui"), events);
	}
}
