package net.pelvevik.android.core;

public final class RetryPolicy {

    private final int retryCount;
    private final boolean enabled;
    private final boolean active;

    public RetryPolicy(final int retryCount,
                       final boolean enabled,
                       final boolean active) {
        this.retryCount = retryCount;
        this.enabled = enabled;
        this.active = active;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }
}
