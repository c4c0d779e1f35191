// Stand-in for Firebase JobDispatcher's retry strategy (the library cannot be had here):
// DEFAULT_EXPONENTIAL is the default strategy; jobs here are never retried on their own.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
