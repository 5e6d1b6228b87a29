package app.job;

import java.util.concurrent.CancellationException;

import context.Context;

/**
 * Public entry points; both calls delegate directly to the package-private JobCancellationImpl.
 */
public abstract class JobCancellation {
    public static final void cancel(Context context, CancellationException cause) {
        JobCancellationImpl.cancel(context, cause);
    }

    public static void cancelWithDefaults(Context context, CancellationException cause, int mask, Object marker) {
        JobCancellationImpl.cancelWithDefaults(context, cause, mask, marker);
    }
}
