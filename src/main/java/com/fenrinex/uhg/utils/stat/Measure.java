package com.fenrinex.uhg.utils.stat;

/**
 * One timing started by {@link StatisticsCollector#begin}; {@link #end()} records it.
 */
public class Measure {
    private final StatisticsCollector<?>.Metric metric;
    private final long begin = System.nanoTime();

    Measure(StatisticsCollector<?>.Metric metric) {
        this.metric = metric;
    }

    public void end() {
        metric.add(System.nanoTime() - begin);
    }
}
