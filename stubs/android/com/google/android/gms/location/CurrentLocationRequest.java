/*
 * Stand-in for Google Play services' CurrentLocationRequest: how old a known fix may be, and how
 * long to wait for a new one.
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {

    final long maxUpdateAgeMillis;
    final long durationMillis;

    private CurrentLocationRequest(Builder builder) {
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
        durationMillis = builder.durationMillis;
    }

    public static final class Builder {
        private long maxUpdateAgeMillis = 60_000L;
        private long durationMillis = 30_000L;

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            maxUpdateAgeMillis = millis;
            return this;
        }

        public Builder setDurationMillis(long millis) {
            durationMillis = millis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
