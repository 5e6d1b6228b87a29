package app.job;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;

import context.Context;

public class JobCancellationTest {

    @Test
    public void cancelHandsTheCauseToTheContextsJobAndMaskBitOneDropsIt() {
        List<CancellationException> received = new ArrayList<>();
        CancelKeys job = received::add;
        Context context = key -> key == CancelKeys.instance ? job : null;
        CancellationException cause = new CancellationException("stop");

        JobCancellation.cancel(context, cause);
        JobCancellation.cancelWithDefaults(context, cause, 2, null);
        JobCancellation.cancelWithDefaults(context, cause, 1, null);

        assertSame(cause, received.get(0));
        assertSame(cause, received.get(1));
        assertNull(received.get(2));
    }
}
