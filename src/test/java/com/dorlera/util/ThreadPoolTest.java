/*
 * Runs jobs on ThreadPool instances and follows them through completion latches and a listener
 * that records each event as "name:type". The tests cover the normal event order, failing jobs,
 * suspension, closing and repeating jobs, plus the FIFO and closing behaviour of BlockingQueue.
 * Every wait has a timeout, so a stuck pool fails a test rather than hanging it, and every pool
 * created is closed.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    /** A one-shot job that records the thread group it ran in. */
    private static final class Task extends Job {
        final CountDownLatch done = new CountDownLatch(1);
        volatile ThreadGroup group;

        Task(String name) {
            super(name, true);
        }

        @Override
        protected long perform() {
            // Records the thread group so the test can tell that the job ran on one of the pool's
            // threads.
            group = Thread.currentThread().getThreadGroup();
            return 0L;
        }

        @Override
        protected void onEnd() {
            // Releases the latch the tests wait on once the job has ended.
            done.countDown();
        }
    }

    private static final class Recorder implements ThreadPoolListener {
        /**
         * Pool threads add events while the test thread reads them, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Counts down on both normal end and exception, so a failing job also frees the waiting
         * test.
         */
        final CountDownLatch ends;

        Recorder(int jobs) {
            ends = new CountDownLatch(jobs);
        }

        public void onEvent(ThreadPoolEvent evt) {
            events.add(evt.getJob().getName() + ":" + evt.getType());
            if (evt.getType() == ThreadPoolEvent.JOB_END || evt.getType() == ThreadPoolEvent.JOB_EXCEPTION) {
                ends.countDown();
            }
        }
    }

    @Test
    public void jobsRunOnPoolThreadsWithEvents() throws Exception {
        ThreadPool pool = new ThreadPool("pool", 1, 3);
        Recorder recorder = new Recorder(2);
        pool.addThreadPoolListener(recorder);
        Task a = new Task("a");
        Task b = new Task("b");
        pool.execute(a);
        pool.execute(b);
        assertTrue(recorder.ends.await(5, TimeUnit.SECONDS));
        // The pool itself is the thread group of its worker threads.
        assertSame(pool, a.group);
        assertSame(pool, b.group);
        assertTrue(a.isEnded());
        for (String job : new String[] {"a", "b"}) {
            List<String> order = new ArrayList<String>();
            // The events are copied before iterating, and they are filtered per job because the
            // two jobs may interleave.
            for (String e : new ArrayList<String>(recorder.events)) {
                if (e.startsWith(job + ":")) {
                    order.add(e);
                }
            }
            // Each job sees submit, then start, then end.
            assertEquals(java.util.Arrays.asList(job + ":" + ThreadPoolEvent.JOB_SUBMIT, job + ":" + ThreadPoolEvent.JOB_START,
                job + ":" + ThreadPoolEvent.JOB_END), order);
        }
        pool.close(ThreadPool.UNBOUNDED_WAIT, false);
        assertTrue(pool.isClosed());
        // A closed pool refuses new jobs with ClosedException.
        try {
            pool.execute(new Task("late"));
            fail();
        } catch (ClosedException expected) {
            // expected
        }
    }

    @Test
    public void failingJobIsReported() throws Exception {
        // An exception thrown from perform is reported as a JOB_EXCEPTION event, and the job still
        // counts as ended.
        ThreadPool pool = new ThreadPool("failing", 1, 1);
        Recorder recorder = new Recorder(1);
        pool.addThreadPoolListener(recorder);
        Job boom = new Job("boom", true) {
            @Override
            protected long perform() {
                throw new IllegalStateException("boom");
            }
        };
        pool.execute(boom);
        assertTrue(recorder.ends.await(5, TimeUnit.SECONDS));
        assertTrue(recorder.events.contains("boom:" + ThreadPoolEvent.JOB_EXCEPTION));
        assertTrue(boom.isEnded());
        pool.close();
    }

    @Test
    public void suspendedServiceHoldsJobsUntilResumed() throws Exception {
        ThreadPool pool = new ThreadPool("suspended", 0, 1);
        pool.suspendService();
        assertTrue(pool.serviceSuspended());
        Task task = new Task("held");
        pool.execute(task);
        // While service is suspended the queued job does not run within 200 ms, and after
        // resumeService it completes.
        assertFalse(task.done.await(200, TimeUnit.MILLISECONDS));
        pool.resumeService();
        assertTrue(task.done.await(5, TimeUnit.SECONDS));
        pool.close(1000, true);
    }

    @Test
    public void suspendedPoolCloses() throws Exception {
        final ThreadPool pool = new ThreadPool("closing", 0, 1);
        pool.suspendService();
        Task task = new Task("held");
        pool.execute(task);
        assertFalse(task.done.await(200, TimeUnit.MILLISECONDS));
        // close runs on another thread so that a hang in close can be caught by the 5-second join;
        // as a daemon thread, a stuck closer won't keep the JVM alive.
        Thread closer = new Thread() {
            @Override
            public void run() {
                pool.close(ThreadPool.UNBOUNDED_WAIT, false);
            }
        };
        closer.setDaemon(true);
        closer.start();
        closer.join(5000);
        assertFalse(closer.isAlive());
        // The held job never ran, so closing the suspended pool did not end it.
        assertFalse(task.isEnded());
    }

    @Test
    public void repeatingJobStopsWhenThePoolCloses() throws Exception {
        ThreadPool pool = new ThreadPool("repeat", 1, 1);
        final CountDownLatch runs = new CountDownLatch(3);
        // Built without the flag that Task passes, the job runs perform again and again until the
        // pool closes, so the latch reaches zero after three runs.
        Job ticker = new Job("ticker") {
            @Override
            protected long perform() {
                runs.countDown();
                return 10L;
            }
        };
        pool.execute(ticker);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        assertFalse(ticker.isDead());
        pool.close(5000, false);
        assertTrue(ticker.isEnded());
    }

    @Test
    public void queueIsFirstInFirstOutUntilClosed() throws Exception {
        BlockingQueue queue = new BlockingQueue("q");
        queue.enqueue("one");
        queue.enqueue("two");
        assertEquals("one", queue.dequeue());
        // Closing still lets queued items drain; only a dequeue on the empty closed queue throws,
        // with the queue name in the message.
        queue.close();
        assertEquals("two", queue.dequeue());
        try {
            queue.dequeue();
            fail();
        } catch (ClosedException expected) {
            assertEquals("q: Queue closed.", expected.getMessage());
        }
        try {
            queue.enqueue("three");
            fail();
        } catch (ClosedException expected) {
            // expected
        }
    }
}
