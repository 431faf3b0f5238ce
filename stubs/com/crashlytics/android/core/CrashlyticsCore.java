// Stand-in for the Crashlytics core kit: only holds the "disabled" setting for the log line.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore{disabled=" + disabled + "}";
    }

    public static class Builder {

        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
