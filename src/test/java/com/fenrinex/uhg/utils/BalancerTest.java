/*
 * Exercises Balancer, which hands batches of requests to processors. It runs at most one batch per
 * topic at a time and resupplies a batch that a processor returns. maxRequests caps how many
 * requests may be outstanding, and a partial batch is released once batchTime ends. It also checks
 * config validation and StateMonitor, whose await gives each new state once and get always gives
 * the latest state.
 */
package com.fenrinex.uhg.utils;

import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BalancerTest {

    /**
     * The topic is the text before the first colon, so "a:3" falls under topic a; maxRequests -1
     * is refused, while 0 and 1 are accepted.
     */
    static Balancer.Config<String> config(int maxRequests) {
        // requests are "topic:n"; one request a batch
        return new Balancer.Config<String>().setBatchSize(1).setBatchTime(Duration.ofMillis(10))
                .setAllowDuplicates(false).setMaxRequests(maxRequests).setGetTopic(s -> s.split(":")[0]);
    }

    @Test
    void oneBatchPerTopicAtATimeWithResupplyAndStateNotifications() throws Exception {
        // Four processors let several batches run at once, so two batches of one topic could
        // overlap if the balancer allowed it.
        Balancer<String> balancer = new Balancer<>(config(0));
        Set<Object> active = ConcurrentHashMap.newKeySet();
        List<String> done = new CopyOnWriteArrayList<>();
        AtomicBoolean overlap = new AtomicBoolean();
        AtomicBoolean resupplied = new AtomicBoolean();
        AtomicReference<Balancer.State> notified = new AtomicReference<>();
        balancer.getStateMonitor().subscribe(notified::set, Duration.ofMillis(50));
        for (int j = 0; j < 4; j++) {
            balancer.addProcessor(batch -> {
                String request = batch.iterator().next();
                String topic = request.split(":")[0];
                // add returns false when the topic is already in flight, and compareAndSet(false,
                // true) then latches the flag; when add succeeds, compareAndSet(false, false)
                // changes nothing, so once set the flag stays true.
                overlap.compareAndSet(false, !active.add(topic));
                try {
                    // The 20 ms sleep widens the window in which an overlapping batch of the same
                    // topic would be caught.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                active.remove(topic);
                // the first request of topic b asks to be processed again
                if (request.equals("b:0") && resupplied.compareAndSet(false, true)) {
                    return batch;
                }
                done.add(request);
                return ImmutableList.of();
            });
        }
        // Ten requests, alternating between topics a and b.
        for (int j = 0; j < 5; j++) {
            balancer.supply("a:" + j);
            balancer.supply("b:" + j);
        }
        // The ten results checked below are expected to be done by the time drainTo(0) returns.
        balancer.drainTo(0);
        balancer.shutdown();
        assertFalse(overlap.get());
        assertEquals(10, done.size());
        assertTrue(done.indexOf("a:0") < done.indexOf("a:4"));
        assertEquals(1, balancer.getStateMonitor().get().requestRepeats);
        // Ten requests plus one repeat still give requestsTotal 10, so the repeat is not counted
        // in the total.
        assertEquals(10, balancer.getStateMonitor().get().requestsTotal);
        // 200 ms is four times the 50 ms notification interval, so the last notification is
        // expected to carry the final totals.
        Thread.sleep(200);
        assertEquals(10, notified.get().requestsTotal);
        // After shutdown, a supply with a 10 ms timeout is refused.
        assertFalse(balancer.supply("a:9", 10));
    }

    @Test
    void requestCapMakesSupplyWait() throws Exception {
        Balancer<String> balancer = new Balancer<>(config(1));
        // With a cap of 1 and no processor, the first request takes the only slot, and the second
        // fails at once with a zero timeout.
        assertTrue(balancer.supply("a:0", 0));
        assertFalse(balancer.supply("b:0", 0));
        long start = System.nanoTime();
        assertFalse(balancer.supply("b:0", 100));
        // A 100 ms timeout must actually be waited out; 90 ms allows for timer slack.
        assertTrue(System.nanoTime() - start >= 90_000_000L);
        // a processor frees the request, then the next one gets through
        balancer.addProcessor(batch -> ImmutableList.of());
        // The 5 s timeout leaves room for the new processor to finish a:0 and free its slot.
        assertTrue(balancer.supply("b:0", 5000));
        balancer.drainTo(0);
        balancer.shutdown();
    }

    @Test
    void partialBatchGoesOutWhenItsTimeIsUp() throws Exception {
        // two requests a batch, only one supplied: it must go out once its 300 msec are up
        Balancer<String> balancer = new Balancer<>(config(0).setBatchSize(2).setBatchTime(Duration.ofMillis(300)));
        balancer.getStateMonitor().subscribe(state -> { }, Duration.ofMillis(1));
        List<String> done = new CopyOnWriteArrayList<>();
        Balancer.Processor<String> processor = batch -> {
            done.addAll(batch);
            return ImmutableList.of();
        };
        balancer.addProcessor(processor);
        Thread.sleep(20);
        balancer.supply("a:0");
        Thread.sleep(20);
        // wakes the waiting batch thread early, when no state notification is due
        balancer.addProcessor(processor);
        // Polls for at most 100 x 20 ms = 2 s and stops as soon as anything is done, well past the
        // 300 ms batch time.
        for (int j = 0; j < 100 && done.isEmpty(); j++) {
            Thread.sleep(20);
        }
        assertEquals(ImmutableList.of("a:0"), done);
        balancer.shutdown();
    }

    @Test
    void invalidConfigIsRefused() {
        // Each invalid setting is refused in the constructor with a message naming the field: a
        // null batchTime, a batchSize of 0, a maxRequests of -1 or a null getTopic.
        assertEquals("batchTime is not defined", assertThrows(Balancer.Config.InvalidConfig.class,
                () -> new Balancer<>(config(0).setBatchTime(null))).getMessage());
        assertEquals("batchSize is not valid", assertThrows(Balancer.Config.InvalidConfig.class,
                () -> new Balancer<>(config(0).setBatchSize(0))).getMessage());
        assertEquals("maxRequests is not valid", assertThrows(Balancer.Config.InvalidConfig.class,
                () -> new Balancer<>(config(-1))).getMessage());
        assertEquals("getTopic is not defined", assertThrows(Balancer.Config.InvalidConfig.class,
                () -> new Balancer<>(config(0).setGetTopic(null))).getMessage());
    }

    @Test
    void stateMonitorAwaitReturnsEachNewStateOnce() throws Exception {
        StateMonitor<String> monitor = new StateMonitor<>();
        // A fresh monitor has no new state, so await returns null after its 10 ms.
        assertNull(monitor.await(10));
        monitor.put("new");
        assertEquals("new", monitor.await(10));
        // The same state is not handed out twice, yet get still returns it.
        assertNull(monitor.await(10));
        assertEquals("new", monitor.get());
        // a put wakes a waiting await
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            monitor.put("newer");
        }).start();
        // A wait of Long.MAX_VALUE only ends through the put made 50 ms later, and the 5 s
        // preemptive timeout fails the test if that put does not wake it.
        assertEquals("newer", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> monitor.await(Long.MAX_VALUE)));
    }
}
