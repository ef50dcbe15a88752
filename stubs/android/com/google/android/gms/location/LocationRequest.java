/* Stand-in for Google Play services' LocationRequest: the update interval handed to LocationManager. */
package com.google.android.gms.location;

public final class LocationRequest {

    final long intervalMillis;
    final long minUpdateIntervalMillis;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
    }

    public static final class Builder {
        private final long intervalMillis;
        private long minUpdateIntervalMillis;

        /**
         * Priority is ignored in this stub, unlike the real builder, which keeps it.
         */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
