package com.dorlera.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A pool of worker threads to which {@linkplain Job jobs} may be submitted.
 * This class uses a {@link BlockingQueue} to store submitted jobs, and threads
 * block on that queue when a job is not available.  If preference is for
 * worker threads to not block, the blocking queue class may be extended and
 * supplied to the pool at construction which implements a blocking method to
 * something other than Object#wait() -- like a latch.<p>
 * <p/>
 * The pool does not limit the queue size, so if that is sought a bounding
 * queue must be supplied at construction.
 */
public class ThreadPool extends ThreadGroup {
    /**
     * Threads limit default value.
     */
    public static final int MAX_THREADS_DEFAULT = 10;
    /**
     * Wait code value which indicates to return immediately upon closing the
     * pool.
     */
    public static final long NO_WAIT = 0;
    /**
     * Wait code value which indicates wait indefinitely for pool termination
     * upon closing the pool.
     */
    public static final long UNBOUNDED_WAIT = -1;
    /**
     * Thread pool listeners.
     */
    private final Set<ThreadPoolListener> listeners = new HashSet<>();
    /**
     * Set of all instantiated worker threads.
     */
    private final Set<JobThread> workers;
    /**
     * Next available thread ID.  Incremented for each JobThread instantiation.
     */
    private volatile int nextThreadID = 1;
    /**
     * Pool-closed state indicator.
     */
    private boolean closed;
    /**
     * Nominates if pool draining after notification to close is in effect.
     */
    private boolean draining;
    /**
     * Queue for submitted jobs.
     */
    private final BlockingQueue queue;
    /**
     * Thread pool service suspension state indicator.
     */
    private volatile boolean threadsSuspended;
    /**
     * Number of threads which have committed to running available job(s).
     */
    private volatile int threadsCommitted;
    /**
     * Maximum number of threads.
     */
    private final int threadsMax;


    /**
     * Constructs a thread pool with defaults of 5 and 10 for minimum and
     * maximum threads respectively.
     *
     * @param name Name of this thread pool.
     */
    public ThreadPool(String name) {
        // Starts 5 workers now and lets the pool grow to MAX_THREADS_DEFAULT (10) committed
        // workers.
        this(name, 5, MAX_THREADS_DEFAULT); // Defaults.
    }


    /**
     * Constructs a thread pool.
     *
     * @param name Name of this thread pool.
     * @param min  Number of threads started at construction.
     * @param max  Maximum number of committed threads.
     */
    public ThreadPool(String name, int min, int max) {
        this(name, new BlockingQueue(name + "Queue"), min, max);
    }


    /**
     * Constructs a thread pool.
     *
     * @param name  Name of this thread pool.
     * @param queue Job queue.
     * @param min   Number of threads started at construction.
     * @param max   Maximum number of committed threads.
     */
    public ThreadPool(String name, BlockingQueue queue, int min, int max) {
        // Workers are created in this ThreadGroup, so the pool's name is the group name and the
        // prefix of every worker name.
        super(name);

        // A min of zero or below starts no workers; the first execute call then starts one, since
        // zero committed workers is not fewer than zero workers.
        if (min > max) throw new IllegalArgumentException("Illegal arguments: min > max");
        if (queue == null) throw new NullPointerException("Null: queue");

        // Each JobThread also marks itself daemon, so idle workers do not keep the JVM alive.
        setDaemon(true); // All threads are daemons.

        this.queue = queue;
        threadsMax = max;
        // Sized for threadsMax because execute never grows the set past that.
        workers = new HashSet<>(threadsMax);

        /* Start initial worker threads. */
        for (int i = 0; i < min; i++) {
            // Added before start, so the set already holds the thread when its run ends and the
            // finally block removes it.
            final JobThread t = new JobThread();
            workers.add(t);
            t.start();
        }
    }


    /**
     * Adds the supplied thread pool listener.
     *
     * @param l New thread pool listener.
     */
    public void addThreadPoolListener(ThreadPoolListener l) {
        // Null listeners are ignored rather than stored.
        if (l != null)
            synchronized (listeners) {
                listeners.add(l);
            }
    }


    /**
     * <p> Closes this thread pool so that no more jobs are accepted and
     * returns immediately. Running jobs which are not one-shot are
     * stopped. </p>
     */
    public void close() {
        close(NO_WAIT, false);
    }


    /**
     * Closes this thread pool. If not {@code draining}, all submitted but not
     * yet started jobs are canceled and those jobs currently running
     * but not one-shot are stopped via {@link Job#stop()}. If {@code draining}
     * is true, then all submitted jobs are allowed to be processed before
     * the pool terminates its work.<p>
     * <p/>
     * If {@code millisToWait} is {@link #NO_WAIT}, this method returns
     * immediately upon closing the pool. Closing the pool does terminates the
     * work, but finished worker threads may not immediately be terminated.<p>
     * </p> If {@code millisToWait} is greater than 0, then this method does not
     * return until either the time out is reached or until all pool work is
     * completed, that is, all worker threads have terminated.  If {@code
     * millisToWait} is {@link #UNBOUNDED_WAIT}, this method waits infinitely
     * for pool termination.
     *
     * @param millisToWait Milliseconds to wait for thread termination, or
     *                     {@link #NO_WAIT} to return immediately, or {@link #UNBOUNDED_WAIT} to
     *                     return whenever pool threads terminate.
     * @param draining     Nominates whether pool must drain of already
     *                     submitted jobs or immediately terminate.
     */
    public void close(long millisToWait, boolean draining) {
        // Accepts UNBOUNDED_WAIT (-1), NO_WAIT (0) or any positive count; every other negative
        // value is rejected.
        if (millisToWait != NO_WAIT && millisToWait != UNBOUNDED_WAIT && millisToWait < 0)
            throw new IllegalArgumentException("Wait time out of range.");

        Set<JobThread> live;

        // State changes under the pool monitor, the same lock workers hold in isFinished and in
        // the draining check, so they see closed and draining together.
        synchronized (this) {
            // A second close returns at once, even with different arguments, and does not wait.
            if (closed) return;
            queue.close(); // Stop new job entry.
            closed = true; // Tell workers to stop.
            this.draining = draining;
            // Wakes workers waiting in the suspension loop so they see isFinished and exit.
            notifyAll(); // Suspended workers too.
            // Copy taken under the lock because exiting workers remove themselves from workers;
            // iterating the copy outside the lock cannot hit a ConcurrentModificationException.
            live = new HashSet<>(workers);
        }

        /* Stop all workers working on non-one-shot jobs. */
        for (JobThread t : live) {
            // One-shot jobs are left to finish; only the others get stop().
            Job job = t.getJob();
            if (job != null && !job.isOneShot()) job.stop();
        }

        if (millisToWait == NO_WAIT) return;
        // One start time covers every join below, so the total wait stays within millisToWait.
        long startTime = System.currentTimeMillis();

        /* Wait on remaining, live threads. */
        while (true) {
            // Each pass drops dead threads from the copy and joins the first live one; the loop
            // ends when none are alive.
            JobThread liveThread = null;
            for (Iterator<JobThread> i = live.iterator(); i.hasNext(); ) {
                JobThread t = i.next();
                if (t.isAlive()) {
                    liveThread = t;
                    break;
                } else {
                    i.remove();
                }
            }

            if (liveThread == null) break;

            try {
                if (millisToWait == UNBOUNDED_WAIT) {
                    liveThread.join();

                } else {
                    // With millisToWait 500 and 320 ms already spent, the next join waits 180 ms.
                    long timeLeft = millisToWait - (System.currentTimeMillis() - startTime);
                    if (timeLeft > 0) {
                        liveThread.join(timeLeft);
                    } else {
                        break; /* Time's up. Stop waiting for threads. */
                    }
                }
            } catch (InterruptedException ex) {
                break;
            }
        }
    }


    /**
     * Executes the submitted job.  This will add new worker threads to the pool
     * if the pool has available growth space <em>and</em> either the job queue
     * is not empty or all threads are committed.
     *
     * @param job Job to execute.
     * @throws ClosedException If closed.
     */
    public synchronized void execute(Job job) throws ClosedException {
        // Checked under the same monitor close uses, so no job is accepted after close sets
        // closed.
        if (closed) throw new ClosedException();

        // Listeners run on the submitting thread while the pool monitor is held, before the job is
        // queued.
        notifyListeners(new ThreadPoolEvent(this, job, ThreadPoolEvent.JOB_SUBMIT, null));

        // Grows only below threadsMax, and only when the queue holds a backlog or every worker is
        // committed; e.g. 3 workers, all committed, max 10: a fourth starts.
        if (workers.size() < threadsMax)
            synchronized (queue) {
                if (!queue.isEmpty() || threadsCommitted >= workers.size()) {
                    JobThread t = new JobThread();
                    workers.add(t);
                    t.start();
                }
            }

        // A worker started above may block in dequeue until this job arrives.
        queue.enqueue(job);
    }


    /**
     * Retrieves a set of currently dead submitted jobs.  Dead jobs either
     * ignored their commitment to stop when the pool was closed or threw an
     * uncaught exception.  Once the pool is closed, a polling loop dedicated to
     * checking for dead jobs should be started and stopped based on the
     * addition and removal of {@link ThreadPoolEvent#JOB_END},
     * {@link ThreadPoolEvent#JOB_EXCEPTION}, and {@link ThreadPoolEvent#JOB_START}
     * events via {@link #addThreadPoolListener(ThreadPoolListener)}.  The poll
     * interval will be application dependent.<p>
     * <p/>
     * Such a loop could be eliminated by waking up upon ending an uninterruptible
     * job's execution and checking for jobs stuck in an unstoppable condition.
     * However, because the time to process a job is so variable, it would be
     * best to be handle that case immediately, as special logic  (e.g.
     * additional threads, job cancellation) may be required to handle the
     * computing capacity drop created by the dead job.
     *
     * @return Set of dead jobs.
     */
    public Set<Job> getDeadJobs() {
        final Set<Job> deadJobs = new HashSet<>();

        final Set<JobThread> live;
        synchronized (this) { // as workers come and go
            // Snapshot under the pool lock because workers add and remove themselves.
            live = new HashSet<>(workers);
        }
        for (JobThread t : live) {
            Job job = t.getJob();
            // Only jobs still attached to a worker are seen; a job whose worker has exited is not
            // reported.
            if (job != null && job.isDead()) deadJobs.add(job);
        }

        return deadJobs;
    }


    /**
     * Retrieves the closed state of the pool.
     *
     * @return true if the pool not accepting new jobs.
     */
    public synchronized boolean isClosed() {
        return closed;
    }


    /**
     * Examines pool state to determine if the pool has completed service
     * requests.
     *
     * @return true if the pool is closed and either not draining or the
     * queue is empty.
     */
    private synchronized boolean isFinished() {
        synchronized (queue) {
            // Without draining the pool is finished as soon as it is closed, even with queued
            // jobs; with draining, once the queue is empty.
            return (closed && (!draining || queue.isEmpty()));
        }
    }


    /**
     * Notifies pool listeners of the supplied event.
     *
     * @param evt Thread pool event.
     */
    private void notifyListeners(ThreadPoolEvent evt) {
        if (evt != null) {
            final Set<ThreadPoolListener> l;
            synchronized (listeners) {
                // Listeners are called on a copy, so onEvent may add or remove listeners and the
                // listeners lock is not held during callbacks.
                l = new HashSet<>(listeners);
            }

            // An exception from a listener propagates to the caller; in a worker it ends that
            // worker.
            for (ThreadPoolListener listener : l) listener.onEvent(evt);
        }
    }


    /**
     * Removes the supplied thread pool listener.
     *
     * @param l Listener to remove.
     */
    public void removeThreadPoolListener(ThreadPoolListener l) {
        if (l != null)
            synchronized (listeners) {
                listeners.remove(l);
            }
    }


    /**
     * Resumes this service.
     */
    public synchronized void resumeService() {
        threadsSuspended = false;
        // Wakes workers waiting in the suspension loop in JobThread.run.
        notifyAll();
    }


    /**
     * Queries thread service operations.
     *
     * @return true if worker threads are suspended.
     */
    public synchronized boolean serviceSuspended() {
        return threadsSuspended;
    }


    /**
     * Suspends this service.  The completion status of processing or about to
     * process jobs is unspecified.  Class users are required to provide
     * synchronization as needed.
     */
    public synchronized void suspendService() {
        // No notify is needed; workers check this flag only at the top of their loop, so a worker
        // blocked in dequeue or running a job carries on until it loops.
        threadsSuspended = true;
    }


    ////////////////////////////////////////////////////////////////////////
    // Implementation: CLASS JobThread
    ////////////////////////////////////////////////////////////////////////

    private class JobThread extends Thread {
        /**
         * Visible for {@link ThreadPool#getDeadJobs()}.
         */
        private volatile Job job;
        /**
         * {@code true} indicates thread is suspended.
         */
        private volatile boolean suspended;


        private JobThread() {
            // Names run pool-1, pool-2, and so on; numbers are never reused.
            super(ThreadPool.this, ThreadPool.this.getName() + "-" + nextThreadID++);
            setDaemon(true);
        }


        public Job getJob() {
            return job;
        }


        public boolean isSuspended() {
            return suspended;
        }


        @Override
        public void run() {
            // Records whether this thread incremented threadsCommitted, so the finally block
            // undoes it exactly once if job.run throws.
            boolean committed = false;
            try {
                while (true) {
                    /* Check for service termination. */
                    if (isFinished()) break;

                    /* Check for service suspension. */
                    if (serviceSuspended()) {
                        // Backs isSuspended; the wait re-checks both conditions because
                        // resumeService and close both call notifyAll.
                        suspended = true;
                        synchronized (ThreadPool.this) {
                            while (serviceSuspended() && !isFinished()) ThreadPool.this.wait();
                        }
                        suspended = false;
                        continue;
                    }

                    /* Get a job. May block if q empty, which is okay. */
                    job = (Job) queue.dequeue();
                    // While draining, a dequeued job that is not one-shot is dropped: it is not
                    // run, not queued again, and no JOB_START or JOB_END fires.
                    boolean isOneShot = job.isOneShot();
                    synchronized (ThreadPool.this) {
                        /* While closed && draining, only accept one shot jobs. */
                        if (draining && !isOneShot) continue;
                        threadsCommitted++;
                        committed = true;
                    }

                    /* Run job. */
                    notifyListeners(new ThreadPoolEvent(ThreadPool.this, job,
                            ThreadPoolEvent.JOB_START, null));
                    // A throwing job ends this worker with a JOB_EXCEPTION event; a replacement is
                    // started only by a later execute.
                    job.run();
                    synchronized (ThreadPool.this) {
                        threadsCommitted--;
                        committed = false;
                    }
                    notifyListeners(new ThreadPoolEvent(ThreadPool.this, job,
                            ThreadPoolEvent.JOB_END, null));
                    // Cleared so close and getDeadJobs no longer see a finished job.
                    job = null;
                }

            } catch (InterruptedException x) {
                // Fall through.

            } catch (ClosedException x) {

            } catch (Throwable t) {
                notifyListeners(new ThreadPoolEvent(ThreadPool.this, job, t));

            } finally {
                // Removal frees a growth slot for execute.
                synchronized (ThreadPool.this) {
                    workers.remove(this);
                    if (committed) threadsCommitted--;
                }
            }
        }
    }
}
