/*
 * Checks SolrResponseTracker's response-time averages, its 10000-entry limit, its capped thread
 * count and its log output. Log messages are captured from the tracker's java.util.logging logger.
 * Entries use explicit timestamps offset from T, so the 24-hour window can be tested without
 * waiting.
 */
package com.selmevia.publisher.common.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SolrResponseTrackerTest {

    private static final long T = 1700000000000L;
    private static final long HOUR = 60 * 60 * 1000L;

    private final List<String> logged = new ArrayList<String>();
    private final Logger log = Logger.getLogger(SolrResponseTracker.class.getName());
    /**
     * Keeps only each record's message text so tests can match it.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private final SolrResponseTracker tracker = new SolrResponseTracker();

    /**
     * The logger is shared across the JVM, so the handler is attached for each test and removed
     * afterwards.
     */
    @Before
    public void listen() {
        log.addHandler(handler);
    }

    @After
    public void stopListening() {
        log.removeHandler(handler);
    }

    @Test
    public void averagesCoverTheLast10AndThePast24Hours() {
        for (int i = 1; i <= 12; i++) {
            tracker.addResponseTime(T + i, i * 10, false);
        }
        // The last 10 of the times 10 to 120 are 30 to 120, averaging 75. All 12 average 65.
        assertEquals(75.0, tracker.averageResponseTimeLast10Queries(), 0);
        assertEquals(65.0, tracker.averageResponseTimePast24Hours(), 0);
        // Only the entry at T+12, exactly 24 hours older, stays in the window with the new one:
        // (120 + 1000) / 2 = 560.
        tracker.addResponseTime(T + 12 + 24 * HOUR, 1000, true);
        assertEquals(560.0, tracker.averageResponseTimePast24Hours(), 0);
        // At T+25h the T+12 entry drops out, leaving 1000 and 0, which average 500.
        tracker.addResponseTime(T + 25 * HOUR, 0, false);
        assertEquals(500.0, tracker.averageResponseTimePast24Hours(), 0);
    }

    @Test
    public void onlyTheNewest10000EntriesStay() {
        // The 1000000 entry is the oldest of 10001 and is evicted, so the remaining zeros average
        // 0.0.
        tracker.addResponseTime(T, 1000000, false);
        for (int i = 0; i < 10000; i++) {
            tracker.addResponseTime(T, 0, false);
        }
        assertEquals(0.0, tracker.averageResponseTimePast24Hours(), 0);
        tracker.printAverages();
        assertTrue(logged.get(0), logged.get(0).contains("Total entries: 10000, Current thread count: 0"));
    }

    @Test
    public void theThreadCountStaysBetween0AndItsCap() {
        // Decrementing from 0 stays at 0, so one increment gives 1.
        tracker.decrementThreadCount();
        tracker.incrementThreadCount();
        tracker.printAverages();
        assertTrue(logged.get(0), logged.get(0).endsWith("Current thread count: 1"));
        // 10001 more increments stop at 10000, which is logged with a [MAX] marker.
        for (int i = 0; i < 10001; i++) {
            tracker.incrementThreadCount();
        }
        tracker.printAverages();
        assertTrue(logged.get(1), logged.get(1).endsWith("Current thread count: 10000 [MAX]"));
    }

    @Test
    public void theLast10EntriesAreLoggedWithReadableDates() {
        for (int i = 1; i <= 12; i++) {
            tracker.addResponseTime(T + i, i, i == 12);
        }
        tracker.printLast10Entries();
        // One header message plus 10 entries makes 11. The first entry shown is the third one
        // added, at T+3, with its milliseconds in the date.
        assertEquals(11, logged.size());
        assertTrue(logged.get(1), logged.get(1).matches(
            "Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.003 Timestamp: 1700000000003, Response Time: 3, isFacetQuery\\? false"));
        assertTrue(logged.get(10), logged.get(10).endsWith("Response Time: 12, isFacetQuery? true"));
    }
}
