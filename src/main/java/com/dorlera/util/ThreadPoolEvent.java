package com.dorlera.util;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Event used to notify listeners of {@link ThreadPool} activity.
 */
public class ThreadPoolEvent extends EventObject {
    /**
     * Indicates a {@link Job} completed successfully.
     */
    public static final int JOB_END = 1;
    /**
     * Indicates a {@link Job} threw an uncaught exception.
     */
    public static final int JOB_EXCEPTION = 2;
    /**
     * Indicates a {@link Job} started execution.
     */
    public static final int JOB_START = 3;
    /**
     * Indicates a {@link Job} was submitted to a {@link ThreadPool}.
     */
    public static final int JOB_SUBMIT = 4;

    /**
     * Names used by toString; an unknown type shows as "null".
     */
    private static final Map<Integer, String> idToName = new HashMap<>(4);

    static {
        idToName.put(JOB_END, "Ended");
        idToName.put(JOB_EXCEPTION, "Uncaught exception");
        idToName.put(JOB_START, "Started");
        idToName.put(JOB_SUBMIT, "Submitted");
    }


    /**
     * Submitted job responsible for creating this event.
     */
    private final Job job;
    /**
     * Exception associated with this event.  May be {@code null}.
     */
    private final Throwable throwable;
    /**
     * Nature of event -- e.g., {@link #JOB_END}.
     */
    private final int type;


    /**
     * Constructs an event.
     *
     * @param source    Event originator.
     * @param job       Job associated with this event.  May be
     *                  {@code null}.
     * @param type      Type of event.
     * @param throwable Exception associated with this event, or
     *                  {@code null}.
     */
    ThreadPoolEvent(Object source, Job job, int type, Throwable throwable) {
        // Package-private, so only classes in this package create events.
        super(source);
        this.type = type;
        this.job = job;
        this.throwable = throwable;
    }


    /**
     * Constructs an uncaught exception event of type {@link #JOB_EXCEPTION}.
     *
     * @param source    Event originator.
     * @param job       Job associated with this event.  May be
     *                  {@code null}.
     * @param throwable Exception associated with this event.
     */
    ThreadPoolEvent(Object source, Job job, Throwable throwable) {
        // Always of type JOB_EXCEPTION.
        this(source, job, JOB_EXCEPTION, throwable);
    }


    /**
     * Retrieves the job associated with this event.
     *
     * @return Associated job, or {@code null} if this event not associated
     * with a job.
     */
    public Job getJob() {
        return job;
    }


    /**
     * Retrieves the throwable associated with this event.
     *
     * @return Associated throwable, or {@code null} if this event not
     * associated with a throwable.
     */
    public Throwable getThrowable() {
        return throwable;
    }


    /**
     * Retrieves the type of this event.
     *
     * @return This event's type.
     */
    public int getType() {
        return type;
    }


    /**
     * Creates a string representation of this event.
     *
     * @return String object representing this event.
     */
    @Override
    public String toString() {
        // For example "com.dorlera.util.ThreadPoolEvent:Started:name", with ":
        // java.io.IOException("msg")" appended when a throwable is present; a null message prints
        // as null.
        return this.getClass().getName() + ":" +
                idToName.get(type) + ":" +
                (job == null ? "" : job.getName()) +
                (throwable == null ? "" :
                        ": " + throwable.getClass().getName() + "(\"" +
                                throwable.getMessage() + "\")");
    }
}
