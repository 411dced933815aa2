/*
 * Covers the package's Date arithmetic, formatting, parsing and local-time conversion, StopWatch
 * timing and state checks, and AttributeCache fetching, expiry, failure handling and per-entity
 * locking. The date test swaps the JVM's default time zone and restores it in a finally block so
 * other tests keep theirs. The cache tests count calls and use latches inside Source
 * implementations to see how often, and on which threads, fetch runs.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimingTest {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    @Test
    public void datesAddFormatParseAndConvert() throws Exception {
        Date d = Date.parse("2024/01/31 23:59:59.500", FORMAT);
        assertEquals("2024/01/31 23:59:59.500", d.format(FORMAT));
        // One second past the last second of the day rolls over into the next day and month, and
        // the milliseconds are kept.
        assertEquals("2024/02/01 00:00:00.500", d.add(1, Date.SECOND).format(FORMAT));
        // Adding a month to the 31st clamps to the last day of the shorter month, here the 29th of
        // a leap-year February.
        assertEquals("2024/02/29 23:59:59.500", d.add(1, Date.MONTH).format(FORMAT));
        assertEquals("2024/01/30 23:59:59.500", d.add(-1, Date.DAY).format(FORMAT));
        assertEquals("2025/01/31 23:59:59.500", d.add(1, Date.YEAR).format(FORMAT));
        assertEquals("2024/02/01 00:59:59.500", d.add(1, Date.HOUR).format(FORMAT));
        assertEquals("2024/02/01 00:00:59.500", d.add(1, Date.MINUTE).format(FORMAT));
        // Adding 500 ms to x.500 lands exactly on midnight of the next day.
        assertEquals("2024/02/01 00:00:00.000", d.add(500, Date.MILLISECOND).format(FORMAT));
        // tomorrow gives the start of the next day and drops the time of day.
        assertEquals("2024/02/01 00:00:00.000", d.tomorrow().format(FORMAT));
        assertEquals(d, new Date(d));
        assertTrue(Date.HEAT_DEATH.after(Date.now()));

        // The default zone is saved so that the finally block can restore it for the rest of the
        // run.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            /* 2024-03-10 06:30 UTC is 01:30 local, the night clocks move forward at 02:00. */
            long t = Date.parse("2024/03/10 06:30:00.000", FORMAT).getTime();
            // localTimeToDate turns the instant into its local wall-clock time, and toLocalTime
            // maps it back to exactly the same millisecond.
            Date local = Date.localTimeToDate(t);
            assertEquals("2024/03/10 01:30:00.000", local.format(FORMAT));
            assertEquals(t, local.toLocalTime(TimeZone.getDefault()).getTime());
            /* The next local midnight is 04:00 UTC on 11 March (EDT). */
            assertEquals("2024/03/11 04:00:00.000", local.tomorrow().toLocalTime(TimeZone.getDefault()).format(FORMAT));
        } finally {
            TimeZone.setDefault(zone);
        }
        try {
            // Text that doesn't match the pattern raises ParseException.
            Date.parse("yesterday", FORMAT);
            fail();
        } catch (java.text.ParseException expected) {
            // expected
        }
    }

    @Test
    public void stopWatchMeasuresElapsedTime() throws Exception {
        StopWatch watch = new StopWatch();
        watch.start();
        // Each sleep is 30 ms, and one millisecond of slack allows for clock granularity.
        Thread.sleep(30);
        long split = watch.split();
        Thread.sleep(30);
        long second = watch.split();
        long total = watch.stop();
        assertTrue(split >= 29 && second >= 29);
        // The total is at least the sum of the two splits, so split measures the time since the
        // previous split, not since start; cumulative splits would make the second split about 60
        // ms and break this check.
        assertTrue(total >= split + second);
        try {
            // Stopping a watch that is not running, or starting one that is, throws
            // IllegalStateException.
            watch.stop();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
        watch.start();
        try {
            watch.start();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void attributesAreFetchedOnceAndRefreshedAfterTheInterval() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Each fetch returns the running count, so the values show how many fetches have happened.
        AttributeCache.Source<String, String, Integer> source = new AttributeCache.Source<String, String, Integer>() {
            public Map<String, Integer> fetch(String id) {
                return Collections.singletonMap(id, fetches.incrementAndGet());
            }
        };
        // The 100 passed here is shorter than the 150 ms sleep below, so the entry has expired by
        // then.
        AttributeCache<String, String, Integer> cache = new AttributeCache<String, String, Integer>(100);
        assertEquals(Integer.valueOf(1), cache.getAttributes("a", source).get("a"));
        // The second request for "a" is served from the cache, so the value is still 1; "b" needs
        // its own fetch and gets 2.
        assertEquals(Integer.valueOf(1), cache.getAttributes("a", source).get("a"));
        assertEquals(Integer.valueOf(2), cache.getAttributes("b", source).get("b"));
        // Clearing the returned map leaves the cached attributes intact.
        cache.getAttributes("a", source).clear();
        assertFalse(cache.getAttributes("a", source).isEmpty());
        Thread.sleep(150);
        // After expiry "a" is fetched again, making three fetches in all.
        assertEquals(Integer.valueOf(3), cache.getAttributes("a", source).get("a"));
        assertEquals(3, fetches.get());
        /* A failed fetch is tried again by the next request, not taken as empty attributes. */
        final AtomicInteger tries = new AtomicInteger();
        AttributeCache.Source<String, String, Integer> failingOnce = new AttributeCache.Source<String, String, Integer>() {
            public Map<String, Integer> fetch(String id) {
                // The first fetch returns null, and later ones return the try count.
                return tries.incrementAndGet() == 1 ? null : Collections.singletonMap(id, tries.get());
            }
        };
        AttributeCache<String, String, Integer> hourly = new AttributeCache<String, String, Integer>();
        try {
            // A null result is reported as IllegalStateException and is not cached, so the next
            // call fetches again and gets 2.
            hourly.getAttributes("x", failingOnce);
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
        assertEquals(Integer.valueOf(2), hourly.getAttributes("x", failingOnce).get("x"));
    }

    @Test
    public void slowFetchHoldsBackOnlyItsOwnEntity() throws Exception {
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AttributeCache<String, String, Integer> cache = new AttributeCache<String, String, Integer>();
        final AttributeCache.Source<String, String, Integer> source = new AttributeCache.Source<String, String, Integer>() {
            public Map<String, Integer> fetch(String id) {
                if (id.equals("slow")) {
                    fetching.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                return Collections.singletonMap(id, 1);
            }
        };
        // The first request holds the fetch for "slow" until release is counted down.
        Thread first = request(cache, "slow", source);
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        Thread second = request(cache, "slow", source);
        // Waits up to about 5 seconds until the second request for "slow" is blocked on a monitor
        // behind the first.
        for (int i = 0; i < 500 && second.getState() != Thread.State.BLOCKED; ++i) {
            Thread.sleep(10);
        }
        // A request for another id must finish within 2 seconds while "slow" is still held.
        Thread other = request(cache, "other", source);
        other.join(2000);
        // The result is taken before the release so that it reflects the held state; the joins
        // then make sure no request thread is left running.
        boolean otherServed = !other.isAlive();
        release.countDown();
        first.join();
        second.join();
        other.join();
        assertTrue(otherServed);
    }

    private static Thread request(final AttributeCache<String, String, Integer> cache, final String id,
                                  final AttributeCache.Source<String, String, Integer> source) {
        Thread t = new Thread() {
            @Override
            public void run() {
                cache.getAttributes(id, source);
            }
        };
        t.start();
        return t;
    }
}
