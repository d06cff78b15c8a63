/*
 * Groups supplied items into batches and runs each batch through a registered Processor on a
 * pooled thread, keeping at most one running batch per topic and capping how many items are
 * outstanding. supply takes a gate slot and hands the item to supplyLatched. The daemon thread in
 * batchExecute picks queued requests in arrival order and sends a batch once it is full or its
 * oldest item has waited batchTime. finalizeBatch then requeues postponed requests, resupplies
 * what the processor returned, frees slots and publishes a State. The queue, counters and
 * processing map are updated under monitor, whose notifyAll wakes every waiter.
 */
package com.fenrinex.uhg.utils;

import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Balancer<T> {
    private final static Logger logger = LoggerFactory.getLogger(Balancer.class);

    private final Duration batchTime;
    private final int batchSize;
    private final boolean allowDuplicates;
    private final int maxRequests;
    /**
     * Waiting requests ordered by requestNumber; the comparator never returns 0, so no two
     * requests are merged as equal, and removal goes through the iterator.
     */
    private final TreeSet<Request> queue;

    @FunctionalInterface
    public interface Processor<T> {
        Collection<T> apply(Collection<T> batch);
    }

    public static class Config<T> {
        private Duration batchTime;
        private Integer batchSize;
        private Boolean allowDuplicates;
        private Integer maxRequests;
        private Function<T, Object> getTopic;

        public Config<T> setBatchTime(Duration batchTime) {
            this.batchTime = batchTime;
            return this;
        }

        public Config<T> setBatchSize(Integer batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Config<T> setAllowDuplicates(Boolean allowDuplicates) {
            this.allowDuplicates = allowDuplicates;
            return this;
        }

        public Config<T> setMaxRequests(Integer maxRequests) {
            this.maxRequests = maxRequests;
            return this;
        }

        public Config<T> setGetTopic(Function<T, Object> getTopic) {
            this.getTopic = getTopic;
            return this;
        }


        public static class InvalidConfig extends RuntimeException {
            public InvalidConfig(String message) {
                super(message);
            }
        }

        /**
         * Rejects unset fields and out-of-range values: a zero batchTime and a zero maxRequests
         * pass, while a zero or negative batchSize fails.
         */
        void validate() {
            if (batchTime == null) {
                throw new InvalidConfig("batchTime is not defined");
            }
            if (batchTime.isNegative()) {
                throw new InvalidConfig("batchTime is not valid");
            }
            if (batchSize == null) {
                throw new InvalidConfig("batchSize is not defined");
            }
            if (batchSize <= 0) {
                throw new InvalidConfig("batchSize is not valid");
            }
            if (allowDuplicates == null) {
                throw new InvalidConfig("allowDuplicates is not defined");
            }
            if (maxRequests == null) {
                throw new InvalidConfig("maxRequests is not defined");
            }
            if (maxRequests < 0) {
                throw new InvalidConfig("maxRequests is not valid");
            }
            if (getTopic == null) {
                throw new InvalidConfig("getTopic is not defined");
            }
        }

        public Duration getBatchTime() {
            return batchTime;
        }

        public Integer getBatchSize() {
            return batchSize;
        }

        public Boolean getAllowDuplicates() {
            return allowDuplicates;
        }

        public Integer getMaxRequests() {
            return maxRequests;
        }

        public Function<T, Object> getGetTopic() {
            return getTopic;
        }
    }

    public static class State {
        public State(long requestsAvailable, long requestsInQueue, long requestsTotal, long requestRepeats) {
            this.requestsAvailable = requestsAvailable;
            this.requestsInQueue = requestsInQueue;
            this.requestsTotal = requestsTotal;
            this.requestRepeats = requestRepeats;
        }

        public final long updateTime = System.nanoTime();
        public final long requestsAvailable;
        public final long requestsInQueue;
        public final long requestsTotal;
        public final long requestRepeats;
    }

    /**
     * One supplied item; requestNumber fixes its place in the queue, and startTime is what
     * batchTime is measured against when it heads a batch.
     */
    private class Request {
        final long requestNumber;
        final Object topic;
        final Instant startTime;
        final T data;

        Request(long requestNumber, Object topic, T data) {
            this.requestNumber = requestNumber;
            this.topic = topic;
            this.data = data;
            startTime = Instant.now();
        }
    }

    /**
     * Topics of running batches, each mapped to the list that collects requests for that topic
     * supplied meanwhile; all topics of one batch share a single list.
     */
    private final Map<Object, List<Request> > processing = new HashMap<>();
    private final Object monitor = new Object();
    private final Thread batchThread;
    private final AtomicBoolean shutdown;
    /**
     * Idle processors used as a stack: a batch pops one and finalizeBatch pushes it back, so an
     * entry is out of the deque while its batch runs.
     */
    private final Deque<Processor<T>> consumers = new LinkedList<>();
    private final Function<T, Object> getTopic;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Free gate slots; supply takes one per item and finalizeBatch returns them for items that
     * finish without being resupplied.
     */
    private long requestsAvailable;
    /**
     * Items supplied and not yet finished, counting queued, postponed and running ones.
     */
    private long requestsInQueue;
    private long currentRequest = 0;
    private long requestsTotal = 0;
    private long requestRepeats = 0;

    private boolean haveConsumers = false;

    private StateMonitor<State> stateMonitor = new StateMonitor<>();

    public Balancer(Config<T> config) {
        config.validate();
        maxRequests = config.getMaxRequests();
        batchTime = config.getBatchTime();
        batchSize = config.getBatchSize();
        allowDuplicates = config.getAllowDuplicates();
        getTopic = config.getGetTopic();
        queue = new TreeSet<>((lhs, rhs) -> lhs.requestNumber < rhs.requestNumber ? -1 : 1);
        // A maxRequests of 0 means no limit, so the gate starts at Long.MAX_VALUE.
        requestsAvailable = maxRequests > 0 ? maxRequests : Long.MAX_VALUE;
        requestsInQueue = 0;
        batchThread = new Thread(this::batchExecute);
        shutdown = new AtomicBoolean(false);
        stateMonitor.put( new State(0, 0, 0, 0));
    }

    public Duration getBatchTime() { return batchTime; }
    public int getBatchSize() { return batchSize; }
    public boolean isAllowDuplicates() { return allowDuplicates; }
    public long getRequestsAvailable() { return requestsAvailable; }
    public long getRequestsInQueue() { return requestsInQueue; }
    public long getCurrentRequest() { return currentRequest; }
    public int getMaxRequests() { return maxRequests; }
    public StateMonitor<State> getStateMonitor() { return stateMonitor; }

    /**
     * The first call starts the daemon batch thread; notifyAll wakes it so queued requests can be
     * batched for the new processor.
     */
    public void addProcessor(Processor<T> consumer) {
        synchronized (monitor) {
            consumers.push(consumer);
            if(!haveConsumers) {
                batchThread.setName("batchBalancer");
                batchThread.setDaemon(true);
                batchThread.start();
                haveConsumers = true;
            }
            monitor.notifyAll();
        }
    }

    /**
     * Sets the flag and wakes all waiters, then joins the batch thread, which exits once no batch
     * is ready and both queue and processing are empty, and only then shuts the executor down.
     */
    public void shutdown() {
        logger.info("Shutdown processing");
        synchronized (monitor) {
            shutdown.set(true);
            monitor.notifyAll();
        }
        try {
            if(haveConsumers) {
                batchThread.join();
            }
        } catch (InterruptedException e) {
            System.err.printf("Interrupted while waiting for thread %s\n", batchThread.getName());
            e.printStackTrace();
        }
        executor.shutdown();
    }

    /**
     * Runs on the executor thread after the processor returns or throws. Every topic of the batch
     * shares one postponed list, so the first topic's list holds all of them; they go back with
     * their old numbers and keep their place. Example: 5 items with 2 returned give released 3, so
     * 3 slots come back, requestsTotal grows by 3, requestRepeats by 2, and requestsInQueue falls
     * by 5 and rises by 2 from the resupply.
     */
    private void finalizeBatch(Set<Object> topics, Processor<T> consumer, int actualBatchSize, Collection<T> resupply) {
        if( topics.isEmpty() ) {
            return;
        }
        // TODO: not effective
        Object firstTopic = topics.iterator().next();

        int released = actualBatchSize;
        synchronized (monitor) {
            List<Request> requests = processing.get(firstTopic);
            requests.stream().forEach(queue::add);
            // Topics leave processing before the resupply, so resupplied items of those topics go
            // straight to the queue instead of into a list that has already been drained.
            topics.stream().forEach(processing::remove);
            consumers.push(consumer);
            if( resupply != null ) {
                released -= resupply.size();
                for(T data : resupply) {
                    supplyLatched(data);
                }
                requestRepeats += resupply.size();
            }
            requestsAvailable += released;
            requestsInQueue -= actualBatchSize;
            requestsTotal += released;
            monitor.notifyAll();
            State state = new State(requestsAvailable, requestsInQueue, requestsTotal, requestRepeats);
            stateMonitor.put(state);
            // Once nothing is left, the subscriber gets the final state without waiting for the
            // notification interval.
            if( requestsInQueue == 0 ) {
                stateMonitor.flushNotification(true);
            }
        }
    }

    /**
     * Batch thread loop. It holds monitor throughout and releases it only inside wait, so the scan
     * and the later removal from the queue see the same queue and processing map.
     */
    private void batchExecute() {
        ArrayList<Request> batchKeys = new ArrayList<>(batchSize);
        synchronized (monitor) {
            while (true) {
                batchKeys.clear();
                // With no idle processor nothing is picked, so the thread waits until addProcessor
                // or finalizeBatch notifies.
                if( !consumers.isEmpty() ) {
                    Iterator<Request> iterator = queue.iterator();
                    while (batchKeys.size() < batchSize && iterator.hasNext()) {
                        Request request = iterator.next();
                        if( !processing.containsKey(request.topic)) {
                            batchKeys.add(request);
                        }
                    }
                }

                boolean ready = batchKeys.size() >= batchSize;
                if( !ready ) {
                    try {
                        // Also dispatches any due state notification; the returned remaining time
                        // bounds the wait so the next one is not held back.
                        long waitNotificationTime = stateMonitor.flushNotification(false);

                        if( batchKeys.isEmpty() ) {
                            if( waitNotificationTime == Long.MAX_VALUE ) {
                                monitor.wait();
                            } else {
                                monitor.wait(waitNotificationTime);
                            }
                        } else {
                            // The oldest eligible request decides: e.g. with batchTime 100 ms and
                            // a head supplied 30 ms ago, the thread waits 70 ms, or less if a
                            // notification is due sooner.
                            Request head = batchKeys.get(0);
                            Duration pass = Duration.between(head.startTime, Instant.now());
                            if( pass.compareTo(batchTime) >= 0 ) {
                                // time is up, proceed
                                ready = true;
                            } else {
                                long waitBatchTime = batchTime.minus(pass).toMillis();
                                long waitTime;
                                if( waitNotificationTime == Long.MAX_VALUE ) {
                                    waitTime = waitBatchTime;
                                } else {
                                    waitTime = Long.min(waitBatchTime, waitNotificationTime);
                                }
                                // this can be an early wake up, then there is a chance we'll proceed with half-full batch
                                // (at least 1 msec: wait(0) would not return until some notify)
                                monitor.wait(Long.max(waitTime, 1));
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                        e.printStackTrace();
                    }
                }

                // Without a ready batch the loop rescans; it returns only on shutdown with nothing
                // queued or running.
                if( !ready ) {
                    if( shutdown.get() && queue.isEmpty() && processing.isEmpty() ) {
                        stateMonitor.flushNotification(true);
                        return;
                    }
                    continue;
                }

                int len = Integer.min(queue.size(), batchSize);
                ArrayList<T> batch = new ArrayList<>(len);
                List<Request> postponed = new LinkedList<>();
                Map<Object, List<Request>> processTopics = new HashMap<>();

                Iterator<Request> iterator = queue.iterator();
                while (batch.size() < batchSize && iterator.hasNext()) {
                    Request request = iterator.next();
                    // With allowDuplicates off, a topic enters processing as soon as it is taken,
                    // so a second request of that topic in the same pass is skipped and stays
                    // queued; with it on, topics are added after the loop and one batch can carry
                    // several requests of a topic.
                    if( processing.containsKey(request.topic)) {
                        continue;
                    }
                    iterator.remove();
                    batch.add(request.data);
                    processTopics.put(request.topic, postponed);
                    if(!allowDuplicates) {
                        processing.put(request.topic, postponed);
                    }
                }
                if( allowDuplicates ) {
                    processing.putAll(processTopics);
                }

                // Not empty here, since a batch only becomes ready after a scan that found an idle
                // processor, and only this thread pops.
                Processor<T> consumer = consumers.pop();

                // The processor gets an immutable copy. If apply throws, resupply still holds the
                // whole batch, so finalizeBatch resupplies every item before the exception ends
                // the task.
                executor.execute(() -> {
                    Collection<T> resupply = batch;
                    try {
                        resupply = consumer.apply(ImmutableList.copyOf(batch));
                    } finally {
                        finalizeBatch(processTopics.keySet(), consumer, batch.size(), resupply);
                    }
                });
            }
        }
    }

    /**
     * Caller must hold monitor. Numbers the item, then parks it on its topic's postponed list
     * while that topic is running, or queues it and wakes the batch thread; either way it counts
     * as in queue.
     */
    private void supplyLatched(T data) {
        Object topic = getTopic.apply(data);
        logger.debug("Supply new request: topic={}, request={}", topic, data);
        if(!haveConsumers) {
            logger.warn("No consumers configured yet");
        }
        Request request = new Request(currentRequest++, topic, data);
        List<Request> postponeList = processing.get(topic);
        if(postponeList != null) {
            postponeList.add(request);
        } else {
            queue.add(request);
            monitor.notifyAll();
        }
        ++requestsInQueue;
    }

    /**
     * Blocks until a gate slot frees up; a false result, as on shutdown, becomes a
     * RuntimeException.
     */
    public void supply(T data) throws InterruptedException {
        if(!supply(data, Long.MAX_VALUE)) {
            throw new RuntimeException("Unable to supply data");
        }
    }

    /**
     * Returns false at once on shutdown, or when no slot is free and timeout is 0 or less.
     * Otherwise waits on monitor up to timeout milliseconds, rechecking after each wake-up, since
     * notifyAll also fires for unrelated changes and shutdown ends the wait with false.
     */
    public boolean supply(T data, long timeout) throws InterruptedException {
        if(shutdown.get()) {
            logger.error("Supply request while in shutdown");
            return false;
        }

        synchronized (monitor) {
            if (requestsAvailable <= 0) {
                if( timeout <= 0 ) {
                    return false;
                }

                Instant start = Instant.now();

                logger.trace("waiting for request gate");
                for (;;) {
                    if (requestsAvailable > 0) {
                        --requestsAvailable;
                        logger.trace("got request gate");
                        break;
                    }

                    long timePassed = Duration.between(start, Instant.now()).toMillis();
                    long timeLeft = timeout - timePassed;

                    if( timeLeft <= 0) {
                        return false;
                    }

                    monitor.wait(timeLeft);

                    if( shutdown.get() ) {
                        return false;
                    }
                }
            } else {
                --requestsAvailable;
            }

            supplyLatched(data);
        }
        return true;
    }

    /**
     * Blocks until at most bound items remain supplied but unfinished; each notifyAll from
     * finalizeBatch triggers a recheck.
     */
    public void drainTo(int bound) throws InterruptedException {
        synchronized (monitor) {
            while(requestsInQueue > bound) {
                monitor.wait();
            }
        }
    }
}
