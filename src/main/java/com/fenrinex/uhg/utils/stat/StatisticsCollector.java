/*
 * Keeps an atomic call count and an atomic nanosecond total for every constant of the enum. begin
 * returns a Measure bound to one metric, and that Measure's end adds the elapsed time. toString
 * lists the metrics in enum order, each with its average in whole milliseconds.
 */
package com.fenrinex.uhg.utils.stat;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts and times operations by metric; safe to use from many threads.
 */
public class StatisticsCollector<E extends Enum<E>> {

    class Metric {
        final AtomicLong count = new AtomicLong();
        final AtomicLong nanos = new AtomicLong();

        void add(long time) {
            nanos.addAndGet(time);
            count.incrementAndGet();
        }
    }

    private final Map<E, Metric> metrics;

    public StatisticsCollector(Class<E> metricClass) {
        // Every constant gets its Metric here, so begin always finds one and the map is never
        // written after construction.
        metrics = new EnumMap<>(metricClass);
        for (E e : metricClass.getEnumConstants()) {
            metrics.put(e, new Metric());
        }
    }

    public Measure begin(E metric) {
        return new Measure(metrics.get(metric));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<E, Metric> e : metrics.entrySet()) {
            long count = e.getValue().count.get();
            // Integer division truncates twice, e.g. 3 calls totalling 5,000,000 ns give 1,666,666
            // ns, which becomes 1 ms.
            long average = count == 0 ? 0 : e.getValue().nanos.get() / count / 1000_000;
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey().name())
                    .append(": ").append(count).append(" avg ").append(average).append(" ms");
        }
        return sb.toString();
    }
}
