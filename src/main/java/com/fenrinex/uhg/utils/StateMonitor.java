/*
 * Holds the latest state and spreads changes two ways: put bumps a write generation and wakes
 * threads in await, while flushNotification, polled by its owner, passes the state to one
 * subscribed Consumer on the common pool at most once per interval unless forced.
 */
package com.fenrinex.uhg.utils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class StateMonitor<T> {

    public T get() {
        return state.get();
    }

    /**
     * Always waits first, then returns the state if put ran since the last await that returned it;
     * otherwise returns null, except that a Long.MAX_VALUE timeout keeps looping. A negative
     * timeout waits until notified.
     */
    public T await(long timeout) throws InterruptedException {
        synchronized (this) {
            for(;;) {
                if( timeout < 0 ) {
                    this.wait(0);
                } else if(timeout == Long.MAX_VALUE) {
                    this.wait();
                } else {
                    this.wait(timeout);
                }
                if( readGeneration != writeGeneration ) {
                    readGeneration = writeGeneration;
                    return state.get();
                }
                if( timeout != Long.MAX_VALUE ) {
                    return null;
                }
            }
        }
    }

    public void subscribe(Consumer<T> consumer, Duration notificationTime) {
        synchronized (this) {
            // Kept in nanoseconds to compare with System.nanoTime; lastNotification starts one
            // interval ahead.
            this.notificationTime = notificationTime.toMillis() * 1000 * 1000;
            this.consumer = consumer;
            lastNotification = System.nanoTime() + this.notificationTime;
        }
    }

    public void unsubscribe() {
        synchronized (this) {
            consumer = null;
        }
    }

    public void put(T newState) {
        synchronized (this) {
            ++writeGeneration;
            state.set(newState);
            // The interval runs from the first put not yet delivered, so a burst of puts yields
            // one notification.
            if( !pendingNotification ) {
                lastNotification = System.nanoTime();
                pendingNotification = true;
            }
            notifyAll();
        }
    }

    // returns time remains until next notification
    long flushNotification(boolean immediately) {
        // E.g. with a 1 s interval and a pending put 0.4 s old, nothing is sent and 0.6 s is
        // returned in nanoseconds; with no subscriber the result is Long.MAX_VALUE.
        synchronized (this) {
            if( consumer == null ) {
                return Long.MAX_VALUE;
            }

            long now = System.nanoTime();

            if( pendingNotification && (immediately || (now - lastNotification) > notificationTime) ) {
                lastNotification = now;
                pendingNotification = false;
                CompletableFuture.runAsync(() -> {
                    consumer.accept(state.get());
                });
            }

            long timePassed = now - lastNotification;
            if( timePassed >= notificationTime  ) {
                return 0;
            }
            return notificationTime - timePassed;
        }
    }

    private AtomicReference<T> state = new AtomicReference<>(null);
    private int writeGeneration = 0;
    private int readGeneration = 0;
    private Consumer<T> consumer = null;
    private long lastNotification = 0;
    private boolean pendingNotification = false;

    private static final long SECOND = 1000 * 1000 * 1000;
    private long notificationTime = SECOND;
}
