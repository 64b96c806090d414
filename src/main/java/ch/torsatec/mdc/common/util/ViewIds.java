/*
 * Hands out view ids from one process-wide counter shared by every caller and safe across threads.
 * The counter stays within 1 to 0x00FFFFFF.
 */
package ch.torsatec.mdc.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Additional methods for View-IDs
 * 
 */
public final class ViewIds {

    /**
     * Holds the next id to return and starts at 1, so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * copy of {@code View#generateViewId()}
     * 
     * @return a valid id which should not be used in any xml-Resource
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            // compareAndSet fails if another thread took the same value first, and the loop then
            // retries with a fresh read. For example, at 0x00FFFFFF the call returns 0x00FFFFFF
            // and stores 1.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    private ViewIds() {
        // to avoid instantiation
    }

}
