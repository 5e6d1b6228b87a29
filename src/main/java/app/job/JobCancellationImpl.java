package app.job;

import java.util.concurrent.CancellationException;

import context.Context;

abstract class JobCancellationImpl {

    public static final void cancel(Context context, CancellationException cause) {
        ((CancelKeys) context.get(CancelKeys.instance)).cancel(cause);
    }

    /**
     * When bit 1 of mask is set, the given cause is dropped and null is passed on instead.
     */
    public static void cancelWithDefaults(Context context, CancellationException cause, int mask, Object marker) {
        JobCancellation.cancel(context,  (mask & 1) != 0 ? null  : cause);
    }

}
