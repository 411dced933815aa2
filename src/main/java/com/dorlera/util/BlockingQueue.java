/*
 * Named first-in-first-out queue of objects whose dequeue blocks until an element arrives or the
 * queue is closed. Every state-changing method synchronizes on the queue instance, so waiting and
 * notifying share one monitor.
 */
package com.dorlera.util;

import java.util.LinkedList;

public class BlockingQueue
{
    private boolean closed;
    private String name;
    private LinkedList<Object> store = new LinkedList<Object>();

    public BlockingQueue(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Non-empty name required");
        }
        this.name = name;

  }
    public synchronized void close()
    {
        if (closed) {
            return;
        }
        closed = true;
        // Wakes every blocked dequeuer so each rechecks the queue and throws if it is still empty.
        notifyAll();
    }

    public final synchronized Object dequeue()
    throws ClosedException, InterruptedException
    {
        // Elements left after close are still handed out; only an empty, closed queue throws.
        while (isEmpty()) {
            if (closed) {
                throw new ClosedException(getName() + ": Queue closed.");
            }
            wait();
        }
        return next();
    }

    public final synchronized void empty()
    {
        store.clear();
    }

    public final synchronized void enqueue(Object m)
      throws ClosedException
    {
        if (closed) {
            throw new ClosedException(getName() + ": Queue closed.");
        }
        put(m);
        // One element was added, so waking a single waiting dequeuer is enough.
        notify();
    }

    public String getName() 
    { 
      return name; 
    }

    public synchronized boolean isEmpty()
    {
        return store.isEmpty();
    }

    protected synchronized Object next()
    {
        return store.removeFirst();
    }

    protected synchronized void put(Object m)
    {
        store.addLast(m);
    }
}
