/*
 * Checks the app.radio helpers StringPadding, RecentCalls, Settings and PcmAudio through their
 * public calls. The tests run under Robolectric so that Settings and the audio manager have an
 * Android context to work with. RecentCalls and the loaded settings live in static state, so each
 * test clears or sets what it reads.
 */
package app.radio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peanut.peanut.PeanutConfig;

/** The app.radio helpers' rules, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class RadioHelpersTest {

    @Test
    public void paddingRightAlignsOrCutsToTheLength() {
        // Input is trimmed before padding: " abc " becomes "abc", which is right-aligned to "
        // abc". A longer input keeps its last characters, so the 11-character "ENGLISHROOM"
        // becomes "LISHROOM".
        assertEquals("  abc", StringPadding.padLeft(" abc ", 5));
        assertEquals("LISHROOM", StringPadding.padLeft("ENGLISHROOM", 8));
        // padRight keeps the first characters, so "abcdef" becomes "abcd". It also trims before
        // padding on the right, so " ab" becomes "ab  ".
        assertEquals("abcd", StringPadding.padRight("abcdef", 4));
        assertEquals("ab  ", StringPadding.padRight(" ab", 4));
    }

    @Test
    public void recentCallsKeepTheThreeLatestTrimmed() {
        // The recent list is static and outlives earlier tests, so it is emptied first.
        RecentCalls.getRecent().clear();
        for (String call : new String[]{"A", "B", " C ", "D"}) {
            RecentCalls.addRecent(call);
        }
        // Four calls are added and only the three latest are kept. " C " is stored trimmed.
        assertEquals(List.of("B", "C", "D"), RecentCalls.getRecent());
    }

    @Test
    public void settingsStoreTheCallUpperCaseInEightCharactersAndLoadTheGlobals() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setCall(" pa0abcdefg ");
        // The call is trimmed, upper-cased and cut to 8 characters: "PA0ABCDEFG" becomes
        // "PA0ABCDE".
        assertEquals("PA0ABCDE", settings.getCall());
        settings.setCall("pa0x");
        settings.setMicGain(0.5f);
        settings.setDmrId(2040001L);
        settings.setUstrust(1);
        settings.loadIntoGlobals();
        assertEquals("PA0X", PeanutConfig.callsign);
        // A stored mic gain of 0.5 is expected to load as a micFactor of 1.5.
        assertEquals(1.5f, PeanutConfig.micFactor, 0);
        assertEquals(2040001, PeanutConfig.dmrId);
        assertEquals(1, PeanutConfig.ustrust);
    }

    @Test
    public void sineWaveHasOneSignedByteASampleAtEightKilohertz() {
        byte[] wave = PcmAudio.generateSineWave(1000, 2);
        // Two seconds at 8000 samples per second, one byte per sample, gives 16000 bytes.
        assertEquals(16000, wave.length);
        assertEquals(0, wave[0]);
        // At 1000 Hz there are 8 samples per cycle. Sample 2 falls a quarter cycle in and gives
        // +127; sample 6 falls three quarters in and gives -127.
        assertEquals(127, wave[2]);
        assertEquals(-127, wave[6]);
    }

    @Test
    public void volumePercentRoundsToAStepAndIgnoresMoreThanTheMaximum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        PcmAudio.setVolumePercent(activity, 50);
        // 50 percent of max is rounded half up, so a max of 15 gives 8.
        assertEquals((int) (max / 2.0 + 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        PcmAudio.setVolumePercent(activity, 150);
        // 150 is above 100, so the call leaves the volume where it was.
        assertEquals((int) (max / 2.0 + 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
