/*
 * Checks that JobCancellation.cancel hands its cause to the job found in a coroutine context, and
 * that cancelWithDefaults passes the cause on for mask 2 but records null for mask 1. RecordingJob
 * serves as both the job and the whole context, because one Element is a context that holds only
 * itself; its context operations all delegate to Element.DefaultImpls.
 */
package app.job;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public class JobCancellationTest {

    /** A job element that records its causes; as an element it is a context holding only itself. */
    static class RecordingJob implements CancelKeys {
        /**
         * Causes are appended in call order, so index i holds what the i-th cancel call delivered,
         * including a null one.
         */
        final List<CancellationException> received = new ArrayList<>();

        public void cancel(CancellationException cause) {
            received.add(cause);
        }

        /**
         * The context lookup finds this element under the key it reports, so returning
         * CancelKeys.instance is what lets JobCancellation reach this job.
         */
        public CoroutineContext.Key<?> getKey() {
            return CancelKeys.instance;
        }

        public <E extends Element> E get(CoroutineContext.Key<E> key) {
            return Element.DefaultImpls.get(this, key);
        }

        public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
            return Element.DefaultImpls.fold(this, initial, operation);
        }

        public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
            return Element.DefaultImpls.minusKey(this, key);
        }

        public CoroutineContext plus(CoroutineContext context) {
            return Element.DefaultImpls.plus(this, context);
        }
    }

    @Test
    public void cancelHandsTheCauseToTheContextsJobAndMaskBitOneDropsIt() {
        RecordingJob job = new RecordingJob();
        CoroutineContext context = job;
        CancellationException cause = new CancellationException("stop");

        JobCancellation.cancel(context, cause);
        // Mask 2 leaves bit one clear, so the caller's cause is expected to arrive unchanged.
        JobCancellation.cancelWithDefaults(context, cause, 2, null);
        // Mask 1 sets bit one, and the test expects null to be recorded in place of the given
        // cause.
        JobCancellation.cancelWithDefaults(context, cause, 1, null);

        assertSame(cause, job.received.get(0));
        assertSame(cause, job.received.get(1));
        assertNull(job.received.get(2));
    }
}
