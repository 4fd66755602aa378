/*
 * Records Solr response times with their timestamps and a facet flag in three parallel lists, kept
 * aligned by index, trimmed to a sliding 24-hour window and capped at 10000 entries, and reports
 * averages over the window and over the newest 10 entries. A separate counter tracks concurrent
 * threads between 0 and the same cap. Both locks are static, so every tracker instance serialises
 * on the same two monitors.
 */
package com.selmevia.publisher.common.solr;

import com.luna.insight.server.SimpleDate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolrResponseTracker {
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Caps both the number of stored entries and the thread counter.
     */
    private static final int MAX_ENTRIES = 10000;
    private List<Long> timestamps;
    private List<Long> responseTimes;
    private List<Boolean> isFacetQuery;
    /**
     * Guarded by threadCountLock and kept between 0 and MAX_ENTRIES; an increment at the cap or a
     * decrement at zero is dropped.
     */
    private long concurrentThreadCount = 0;

    /**
     * Guards the three lists; static, so it is shared by all instances.
     */
    private static Object lock = new Object();

    private static Object threadCountLock = new Object();

    public SolrResponseTracker() {
        this.timestamps = new ArrayList<>();
        this.responseTimes = new ArrayList<>();
        this.isFacetQuery = new ArrayList<Boolean>();
    }

    public static Object getLock() {
        return lock;
    }

    public static Object getThreadCountLock() {
        return threadCountLock;
    }

    public void incrementThreadCount() {
        synchronized (SolrResponseTracker.getThreadCountLock()) {
            if (concurrentThreadCount < MAX_ENTRIES) {
                concurrentThreadCount++;
            }
        }
    }

    // Method to decrement the thread count
    public void decrementThreadCount() {
        synchronized (SolrResponseTracker.getThreadCountLock()) {

            if (concurrentThreadCount > 0) {
                concurrentThreadCount--;
            }
        }

    }

    /**
     * Appends to all three lists together so index i always describes one response, then prunes;
     * the 24-hour cutoff is measured from this timestamp, not from the clock.
     */
    public void addResponseTime(long timestamp, long responseTime, boolean isFacet) {
        synchronized (SolrResponseTracker.getLock()) {
            this.timestamps.add(timestamp);
            this.responseTimes.add(responseTime);
            this.isFacetQuery.add(isFacet);
            // Remove entries older than 24 hours
            cleanOldData(timestamp);

            // Remove earliest entry if exceeding MAX_ENTRIES limit
            if (this.timestamps.size() > MAX_ENTRIES) {
                // Trims from the front so the newest MAX_ENTRIES remain; since each call adds one
                // entry, the excess is 1.
                int excess = this.timestamps.size() - MAX_ENTRIES;
                this.timestamps.subList(0, excess).clear();
                this.responseTimes.subList(0, excess).clear();
                this.isFacetQuery.subList(0, excess).clear();
            }
        }

    }

    /**
     * Averages whatever entries remain; pruning happens only in addResponseTime, so entries older
     * than 24 hours stay counted until the next add.
     */
    public double averageResponseTimePast24Hours() {
        return calculateAverage(this.responseTimes);
    }

    public double averageResponseTimeLast10Queries() {
        synchronized (SolrResponseTracker.getLock()) {
            int size = this.responseTimes.size();
            if (size == 0)
                return 0;

            // Takes at most the last 10: with 13 entries start is 3 and indexes 3 to 12 are
            // averaged.
            int start = Math.max(0, size - 10);
            List<Long> last10ResponseTimes = this.responseTimes.subList(start, size);

            return calculateAverage(last10ResponseTimes);
        }
    }

    private double calculateAverage(List<Long> times) {
        // Re-entering the lock already held by averageResponseTimeLast10Queries is allowed because
        // Java monitors are reentrant; an empty list gives 0 instead of a division by zero.
        synchronized (SolrResponseTracker.getLock()) {
            long sum = 0;
            for (long time : times) {
                sum += time;
            }
            return times.isEmpty() ? 0 : (double) sum / times.size();
        }
    }

    public void printLast10Entries() {
        synchronized (SolrResponseTracker.getLock()) {
            int start = Math.max(0, this.timestamps.size() - 10);
            logger.info("Last 10 entries: ");
            for (int i = start; i < this.timestamps.size(); i++) {
                SimpleDate simple = new SimpleDate();
                simple.setTimeInMillis(this.timestamps.get(i));
                logger.info("Date: " + simple + " Timestamp: " + this.timestamps.get(i) + ", Response Time: "
                    + this.responseTimes.get(i) + ", isFacetQuery? " + this.isFacetQuery.get(i));
            }
        }
    }

    private void cleanOldData(long currentTimestamp) {
        // The window is 86,400,000 ms: adding at 100,000,000 drops entries stamped before
        // 13,600,000, while one exactly 24 hours old stays.
        long twentyFourHoursAgo = currentTimestamp - (24 * 60 * 60 * 1000); // 24 hours in milliseconds

        // Remove entries older than 24 hours
        while (!this.timestamps.isEmpty() && this.timestamps.get(0) < twentyFourHoursAgo) {
            // Removal is only from the front, which relies on timestamps arriving in
            // non-decreasing order; an older entry added out of order stays until the ones before
            // it expire.
            this.timestamps.remove(0);
            this.responseTimes.remove(0);
            this.isFacetQuery.remove(0);
        }
    }

    /**
     * Each average and each count is read under its own lock acquisition, so the printed values
     * may come from slightly different moments.
     */
    public void printAverages() {
        double average24Hours = averageResponseTimePast24Hours();
        double averageLast10 = averageResponseTimeLast10Queries();
        long threadCount = 0;
        long entryCount = 0;

        synchronized (SolrResponseTracker.getThreadCountLock()) {
            threadCount = concurrentThreadCount;
        }

        synchronized (SolrResponseTracker.getLock()) {
            entryCount = timestamps.size();
        }
        // [MAX] appears when the thread counter has reached the cap and further increments are
        // being dropped.
        logger.info("Last 24-hour average: " + average24Hours + ", Last 10 queries average: " + averageLast10
            + ", Total entries: " + entryCount + ", Current thread count: " + threadCount
            + (threadCount == MAX_ENTRIES ? " [MAX]" : ""));
    }
}
