package app.job;

import java.util.concurrent.CancellationException;

import context.Context;

public interface CancelKeys extends Context.Element {
    CancelKeys.CancelKey instance = CancelKeys.CancelKey.instance;

    void cancel(CancellationException cause);

    public final class CancelKey implements Context.Key {
        /**
         * Single shared key; the private constructor prevents any other instance.
         */
        static final CancelKeys.CancelKey instance = new CancelKeys.CancelKey();
        private CancelKey() {
        }
    }
}
