/*
 * Immutable value object carrying a retry count and two deletion flags, all fixed at construction
 * with no way to change them afterwards. The count is not range-checked, so zero or negative
 * values are returned exactly as given.
 */
package net.pelvevik.android.core;

public final class RetryPolicy {

    private final int retryCount;
    private final boolean deleteExpired;
    private final boolean deleteOnQuotaExceeded;

    public RetryPolicy(final int retryCount,
                       final boolean deleteExpired,
                       final boolean deleteOnQuotaExceeded) {
        this.retryCount = retryCount;
        this.deleteExpired = deleteExpired;
        this.deleteOnQuotaExceeded = deleteOnQuotaExceeded;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isDeleteExpired() {
        return deleteExpired;
    }

    public boolean isDeleteOnQuotaExceeded() {
        return deleteOnQuotaExceeded;
    }
}
