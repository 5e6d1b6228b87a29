/*
 * Defines a coroutine context element that can be cancelled with a cause, and the singleton key
 * that JobCancellationImpl uses to find that element in a context.
 */
package app.job;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public interface CancelKeys extends CoroutineContext.Element {
    CancelKeys.CancelKey instance = CancelKeys.CancelKey.instance;

    void cancel(CancellationException cause);

    public final class CancelKey implements CoroutineContext.Key<CancelKeys> {
        static final CancelKeys.CancelKey instance = new CancelKeys.CancelKey();
        private CancelKey() {
        }
    }
}
