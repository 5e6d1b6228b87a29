package peanut.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Turns the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsSettingsAsksForMicAndShowsVersion() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("call", "PA0ABC").putInt("screenOrientation", 1).commit();
        MainActivity activity = open();
        for (int id : new int[]{R.id.serverTextView, R.id.CountrySpinner, R.id.roomSpinner,
                R.id.roomDescription, R.id.callTextView, R.id.nameTextView, R.id.rxtxTime,
                R.id.pttButton, R.id.pttSwitch, R.id.setupButton, R.id.lastHeardIcon, R.id.infoTextView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("PA0ABC", PeanutConfig.callsign);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertEquals("Ver 1.0", text(activity, R.id.infoTextView));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IDLE", text(activity, R.id.rxtxTime));
    }
}
