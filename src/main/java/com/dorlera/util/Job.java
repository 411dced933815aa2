package com.dorlera.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A long-running process instantiated using a {@link Runnable} object.  The
 * process must determine how long to wait after an execution cycle before
 * executing another cycle.  Implementations should call {@link #enterCriticalSection}
 * and {@link #exitCriticalSection} to define critical sections that cannot be
 * easily interrupted as would be the case in a sleep interval.
 */
public abstract class Job implements Runnable {
  /** Value returned by a process that does not need to cycle again. */
  public static final long FINISHED = -1;
  
  /** Default interval between heartbeats. (millis) */
  public static final long INTERBEAT_DEFAULT = 900 * 100; // 1.5 mins

  /** Indicates whether we've finished our execution. */
  private boolean ended;
  
  /* Global ID for running Jobs used when a name is not provided. */
  private static final AtomicInteger nextJobID = new AtomicInteger(1);
  
  /** Last heartbeat.  Used by isDead to detect a stalled Job. */
  private long lastBeat = Long.MAX_VALUE;
  
  /** The time interval in milliseconds between this thread's heartbeats. */
  private long beatInterval = INTERBEAT_DEFAULT;
  
  /** Should be initialized to false. This is set when we're in a critical scope. */
  private boolean criticalSection = false;

  /** Indicates whether this Job has been found dead or its perform() threw. */
  private boolean dead;

  /** This Job's name, which is also reported by toString(). */
  private final String name;

  /** Indicates whether we handle one execution cycle or more than one. */
  private final boolean oneShot;

  /**
   * The thread executing the {@link #run()} method.  Used by {@link #stop()}
   * and {@link #exitCriticalSection()} to interrupt that thread.
   */
  private Thread runner;

  /**
   * Indicates whether this object has been directed to terminate.
   * @see #run()
   * @see #stop()
   */
  private volatile boolean stopped;

  /**
   * Indicates whether thread execution has been suspended.  Updated atomically
   * by {@link #resume()} and {@link #suspend()}
   */
  private volatile boolean suspended;

  /**
   * Creates a new Job with an automatically-selected name.  This Job will be
   * considered "interminable", in that it will continue to be executed at
   * intervals decided by the result of the {@link #perform()} method until that
   * method returns {@link #FINISHED} or the method {@link #stop()} is called
   * before it reaches its next execution cycle.
   */
  protected Job() { this(null, false); }
  
  /**
   * Creates a new Job with a specific name.  This Job will be considered
   * "interminable"; see discussion associated to {@link #Job()}.
   *
   * @param name the name of this job
   */
  protected Job(String name) { this(name, false); }
  
  /**
   * Creates a new Job with a specific name.
   *
   * @param name the name of this job
   * @param oneShot whether a subclass has only one execution cycle
   */
  protected Job(String name, boolean oneShot) {
    // Numbers come from a counter shared by all Jobs and are used only for unnamed ones: "Job-1",
    // "Job-2", and so on.
    this.name = name == null ? "Job-" + nextJobID.getAndIncrement() : name;
    this.oneShot = oneShot;
  }

  /**
   * Called by {@link #run()} when execution is ending.  Should not be called
   * directly by subclasses.
   *
   * @see #onEnd()
   */
  protected final synchronized void end() {
    // ended is set only after onEnd returns, so if onEnd throws, a later end() calls it again.
    if (ended) return;
    onEnd();
    ended = true;
  }
  
  /**
   * Sets a flag indicating that we're in a section of code in which we can't
   * be stopped and returns that flag's value.  Does nothing and returns
   * {@code false} if the {@link #stop} method has been called for this Job
   * outside a critical section.
   *
   * @return {@code true} if and only if the critical section can be entered
   */
  protected final synchronized boolean enterCriticalSection() {
    // Entering is refused once stop() has run. A second enter inside a section returns true but is
    // not counted, so one exit ends the section.
    if (!criticalSection && !stopped)
      criticalSection = true;
    return criticalSection;
  }
  
  /**
   * Clear our "can't stop" flag value.
   *
   * @see #enterCriticalSection()
   */
  protected final synchronized void exitCriticalSection() {
    // An exit without a matching enter does nothing.
    if (!criticalSection)
      return;

    criticalSection = false;

    // A stop() requested during the critical section delivers its deferred interrupt here.
    if (stopped)
      runner.interrupt();
  }
  
  /** Calls the {@link #end()} method if it was not already called. */
  @SuppressWarnings("FinalizeDeclaration")
  @Override
  protected final synchronized void finalize() throws Throwable {
    try {
      if (!ended)
        end();
    }
    finally {
      super.finalize();
    }
  }
  
  /** Returns the current time between heartbeats in milliseconds. */
  public final long getBeatInterval() { return beatInterval; }
  
  /** Returns the time of this Job's most recent heartbeat. */
  public final long getLastBeat() { return lastBeat; }
  
  /** Returns the name given to this Job. */
  public final String getName() { return name; }
  
  /** Signals that this thread is alive by updating {@linkplain #lastBeat}. */
  public final void heartbeat() { lastBeat = System.currentTimeMillis(); }

  /**
   * Returns {@code true} if this job is no longer running.  Detects tardy
   * method execution when time elapsed time since this Job's most recent
   * heartbeat exceeds the value returned by the {@link #getBeatInterval}
   * method.  Once {@code true} is returned for this Job, it will always be
   * returned on subsequent calls.
   */
  public final boolean isDead() {
    boolean isEnded, isSuspended;
    // Only ended and suspended are read under the lock; dead, lastBeat and beatInterval are read
    // without it.
    synchronized (this) { isEnded = ended; isSuspended = suspended; }
    if (!dead)
      dead = !(isEnded || isSuspended) && (System.currentTimeMillis() - lastBeat > beatInterval);
    return dead;
  }

  /**
   * Returns {@code true} if {@link #perform()} has finished execution.
   *
   * @see #onEnd()
   */
  public final synchronized boolean isEnded() { return ended; }

  /** Returns the value of the {@linkplain #oneShot} property. */
  public final boolean isOneShot() { return oneShot; }
  
  /**
   * Performs any necessary cleanup work when execution ends.  It will be called
   * at most once on behalf of an instance; thereafter, {@link #isEnded()} will
   * return {@code true}.
   *
   * @see #isEnded()
   */
  protected void onEnd() { }

  /**
   * Performs one execution cycle, returning the number of milliseconds to wait
   * until the next cycle is to be performed or {@link #FINISHED}.
   */
  protected abstract long perform();

  /**
   * Resumes execution if {@link #suspend} has previously been called for this
   * Job.  Does nothing otherwise.
   */
  public final synchronized void resume() {
    if (suspended) {
      // The heartbeat comes before the flag is cleared so the suspended period is not counted as a
      // stall.
      heartbeat();
      suspended = false;
      // Wakes the wait() loop in run().
      notify();
    }
  }

  /**
   * Begins thread execution.  Repeatedly calls {@link #perform} until it
   * returns a negative value, this Job is one-shot, or {@link #stop} is called.
   *
   * @see #enterCriticalSection()
   */
  @Override
  public final void run() {
    final Thread thisThread = Thread.currentThread();
    long delay;
    
    // Get the thread out of the way of stop() as quickly as possible.
    synchronized (this) {
      runner = thisThread;
      delay = 0;
    }
    
    // FINISHED and any other negative delay end the loop.
    while (delay > -1) {
      try {
        // A zero delay runs the next cycle at once.
        if (delay > 0)
          Thread.sleep(delay);
        
        // See if thread execution has been suspended
        synchronized (this) {
          // Suspension is checked only between cycles, after the sleep. stop() breaks the wait
          // through its interrupt or through the stopped test.
          while (suspended && !stopped)
            wait();
        }
      }
      catch (InterruptedException ex) { /* To be expected */ }
      finally {
        // The heartbeat also runs after an interruption. A delay longer than the beat interval
        // lets isDead() report true while this thread sleeps.
        heartbeat();
      }

      boolean thrown;
      // Terminate thread execution when stop() method is called
      synchronized (this) {
        if (stopped)
          break;
        // Preset to true so the finally below can tell that perform() threw, including an Error.
        thrown = true;
      }

      try {
        long requested = perform();
        thrown = false;
        // A one-shot job finishes after its first cycle, whatever perform() returned.
        delay = isOneShot() ? FINISHED : requested;
      }
      finally {
        // The job is marked dead and ended, and the throwable then propagates out of run().
        if (thrown) { // If perform() throws exception...
          dead = true;
          end();
        }
      }
    } // while

    end();
  }

  /**
   * Set a value for interval between heartbeats.
   *
   * @param millis the desired heartbeat interval
   */
  public final void setBeatInterval(long millis) {
    // Zero is accepted, and then any millisecond elapsed after a heartbeat counts as a stall.
    if (millis < 0)
      throw new IllegalArgumentException("Invalid beat interval: " + millis);

    this.beatInterval = millis;
  }

  /**
   * Directs the thread associated to this job to terminate.  If this Job is not
   * in a critical section, its thread is interrupted immediately.  Otherwise, it
   * is interrupted when a matching call to {@link #exitCriticalSection()} is
   * made.
   *
   * @see #run()
   */
  public final synchronized void stop() {
    // Repeated calls do nothing.
    if (stopped) return;
    
    stopped = true;

    // A job not yet running ends as soon as run() starts.
    if (!criticalSection && runner != null)
      runner.interrupt();
  }
  
  /**
   * Suspends thread execution until a call is made to the {@link #resume()}
   * method.
   *
   * @see #run()
   * @see #resume()
   */
  public final synchronized void suspend() { suspended = true; }

  /** This Job's name, which is also reported by {@link #getName}. */
  @Override
  public String toString() { return name; }
  
}
