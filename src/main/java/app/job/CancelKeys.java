package app.job;

import context.Context;

public interface CancelKeys extends Context.Element {
    CancelKeys.CancelKey instance = CancelKeys.CancelKey.instance;

    public final class CancelKey implements Context.Key {
        /**
         * Single shared key; the private constructor prevents any other instance.
         */
        static final CancelKeys.CancelKey instance = new CancelKeys.CancelKey();
        private CancelKey() {
        }
    }
}
