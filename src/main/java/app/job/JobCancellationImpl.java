/*
 * Finds the CancelKeys element through its shared singleton key and calls cancel on it.
 * cancelWithDefaults passes a null cause when bit 0 of mask is set, and it never reads marker.
 */
package app.job;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

abstract class JobCancellationImpl {

    public static final void cancel(CoroutineContext context, CancellationException cause) {
        context.get(CancelKeys.instance).cancel(cause);
    }

    public static void cancelWithDefaults(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobCancellation.cancel(context,  (mask & 1) != 0 ? null  : cause);
    }

}
