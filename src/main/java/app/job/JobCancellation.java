/*
 * Public entry points for cancelling the CancelKeys element of a coroutine context; both methods
 * only delegate to the package-private JobCancellationImpl.
 */
package app.job;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public abstract class JobCancellation {
    public static final void cancel(CoroutineContext context, CancellationException cause) {
        JobCancellationImpl.cancel(context, cause);
    }

    public static void cancelWithDefaults(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobCancellationImpl.cancelWithDefaults(context, cause, mask, marker);
    }
}
