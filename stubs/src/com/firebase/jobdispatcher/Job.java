// Stand-in for Firebase JobDispatcher's Job and its builder (the library cannot be had here), with
// only the builder fields the app sets: serviceClass, tag, trigger, lifetime, constraints,
// retryStrategy, recurring.
package com.firebase.jobdispatcher;

public final class Job {

    final Class serviceClass;
    final String tag;
    final Trigger trigger;
    final boolean recurring;

    private Job(Builder builder) {
        serviceClass = builder.serviceClass;
        tag = builder.tag;
        trigger = builder.trigger;
        recurring = builder.recurring;
    }

    public static final class Builder {
        public Class serviceClass;
        public String tag;
        public Trigger trigger;
        public int lifetime;
        public int[] constraints;
        public RetryStrategy retryStrategy;
        public boolean recurring;

        public Builder(GooglePlayDriver driver) {
        }

        public final Job build() {
            return new Job(this);
        }
    }
}
