package com.luna.insight.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time, now until set, whose text is its local date and time.
 */
public class SimpleDate {

    private long timeInMillis = System.currentTimeMillis();

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeInMillis));
    }
}
