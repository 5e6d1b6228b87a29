/*
 * Exercises the setup activity, reusing the prefs, text and waitFor helpers of MainActivityTest.
 * Values are written to preferences before the screen opens and read back after Save (button2) or
 * Cancel (button). openFromMain goes through the main screen's Setup button, so the server list
 * already holds the parsed masters. The DMR id and US trust lookups run in the background, so
 * their results are awaited with waitFor, while their parseResult methods are also called directly
 * to test bad answers.
 */
package peanut.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static peanut.peanut.MainActivityTest.prefs;
import static peanut.peanut.MainActivityTest.text;
import static peanut.peanut.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The setup screen's jobs, with the lookups going to the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    static setup open() {
        // Built without an intent and without the main screen, so the master list is whatever
        // earlier state left behind.
        return Robolectric.buildActivity(setup.class).setup().get();
    }

    /** Opens the main screen, waits for the master list and opens setup with its Setup button. */
    static setup openFromMain() throws Exception {
        MainActivity main = MainActivityTest.open();
        // Waiting for the second master ensures the server spinner can show both masters.
        waitFor(() -> PeanutConfig.masters.containsKey("Peanut Second"));
        main.findViewById(R.id.setupButton).performClick();
        // Checks that the Setup button targets setup, then starts setup with that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(setup.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(setup.class, intent).setup().get();
    }

    static void select(Spinner spinner, String item) {
        // Selects the last item equal to the given one and leaves the selection unchanged if none
        // matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
    }

    @Test
    public void setupOpensWithTheSavedValues() throws Exception {
        // The mic gain maps to seekbar progress as gain × 10 + 10, so 0.5 shows as 15. Save
        // reverses this mapping.
        prefs().edit().putString("call", "PA0ABC").putString("code", "1234").putBoolean("Beep", false)
                .putBoolean("holdToTalk", true).putBoolean("PTTPressDisable", true)
                .putString("masterSelect", "second.example").putInt("screenOrientation", 1)
                .putFloat("micGAIN", 0.5f).putLong("dmrid", 2040001).putInt("isUSTRUSTnew", 1)
                .putInt("PTTKEY", KeyEvent.KEYCODE_F1).commit();
        setup screen = openFromMain();
        for (int id : new int[]{R.id.edit_callsign, R.id.editTextCode, R.id.checkBox,
                R.id.checkBoxHoldToTalk, R.id.checkBoxNoPtt, R.id.spinner, R.id.spinnerorientation,
                R.id.seekBar, R.id.textView2, R.id.ustrust, R.id.dmrIdSpinner, R.id.buttonPTT,
                R.id.buttonPTTDelete, R.id.textKey, R.id.dmr_search_button,
                R.id.ustrust_search_button, R.id.dmidstatustext, R.id.button, R.id.button2}) {
            assertNotNull(screen.findViewById(id));
        }
        assertEquals("PA0ABC", text(screen, R.id.edit_callsign));
        assertEquals("1234", text(screen, R.id.editTextCode));
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxHoldToTalk)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxNoPtt)).isChecked());
        // The saved host second.example is shown by its master name.
        assertEquals("Peanut Second", ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("Portrait", ((Spinner) screen.findViewById(R.id.spinnerorientation)).getSelectedItem());
        assertEquals(15, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
        assertEquals("0.5", text(screen, R.id.textView2));
        assertEquals("2040001", ((Spinner) screen.findViewById(R.id.dmrIdSpinner)).getSelectedItem());
        assertEquals("In US trust", text(screen, R.id.ustrust));
        assertEquals("Key : " + KeyEvent.KEYCODE_F1, text(screen, R.id.textKey));
    }

    @Test
    public void dmrIdLookupListsTheCallsignsIds() throws Exception {
        setup screen = open();
        ((EditText) screen.findViewById(R.id.edit_callsign)).setText("PA0ABC");
        screen.findViewById(R.id.dmr_search_button).performClick();
        // The status changes as soon as the button is clicked, before the answer arrives.
        assertEquals("Searching..", text(screen, R.id.dmidstatustext));
        // The first id found becomes PeanutConfig.dmrId, and the others are listed after it in the
        // spinner.
        waitFor(() -> text(screen, R.id.dmidstatustext).equals("Found id") && PeanutConfig.dmrId == 2040001);
        Spinner ids = screen.findViewById(R.id.dmrIdSpinner);
        assertEquals("2040002", ids.getItemAtPosition(1));
        assertEquals(2, ids.getCount());
        ((EditText) screen.findViewById(R.id.edit_callsign)).setText("PA0NONE");
        screen.findViewById(R.id.dmr_search_button).performClick();
        // A call with no id shows "No DMR id!" and sets dmrId back to 0.
        waitFor(() -> text(screen, R.id.dmidstatustext).equals("No DMR id!") && PeanutConfig.dmrId == 0);
    }

    @Test
    public void usTrustLookupShowsWhetherTheCallIsTrusted() throws Exception {
        setup screen = open();
        EditText call = screen.findViewById(R.id.edit_callsign);
        call.setText("W1XYZ");
        screen.findViewById(R.id.ustrust_search_button).performClick();
        waitFor(() -> text(screen, R.id.ustrust).equals("In US trust"));
        call.setText("PA0ABC");
        screen.findViewById(R.id.ustrust_search_button).performClick();
        waitFor(() -> text(screen, R.id.ustrust).equals("Not in US trust"));
    }

    @Test
    public void lookupsTakeABadAnswerAsNothingFound() {
        setup screen = open();
        PeanutConfig.dmrId = 2040001;
        // The inner task is built on the screen and given an empty answer directly. It must clear
        // a dmrId that was set earlier.
        screen.new DmrIdLookupTask().parseResult("");
        assertEquals("No DMR id!", text(screen, R.id.dmidstatustext));
        assertEquals(0, PeanutConfig.dmrId);
        // The trusted flag is stored first so the new screen opens as trusted. The empty array
        // answer must then switch it to not trusted.
        prefs().edit().putInt("isUSTRUSTnew", 1).commit();
        setup trusted = open();
        trusted.new UstrustLookupTask().parseResult("[]");
        assertEquals("Not in US trust", text(trusted, R.id.ustrust));
    }

    @Test
    public void pttKeyIsLearnedFromTheNextKeyAndDeleted() {
        setup screen = open();
        // The button arms learning, and the next key down becomes the PTT key. It is stored only
        // when button2 saves.
        screen.findViewById(R.id.buttonPTT).performClick();
        assertEquals("Press the PTT", text(screen, R.id.textKey));
        screen.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals("Key : " + KeyEvent.KEYCODE_F1, text(screen, R.id.textKey));
        screen.findViewById(R.id.button2).performClick();
        assertEquals(KeyEvent.KEYCODE_F1, prefs().getInt("PTTKEY", 0));
        setup again = open();
        // Deleting is also kept only on save, which stores 0.
        again.findViewById(R.id.buttonPTTDelete).performClick();
        assertEquals("Deleted the PTT", text(again, R.id.textKey));
        again.findViewById(R.id.button2).performClick();
        assertEquals(0, prefs().getInt("PTTKEY", -1));
    }

    @Test
    public void saveWritesEverySettingAndReloadsTheGlobals() throws Exception {
        setup screen = openFromMain();
        ((EditText) screen.findViewById(R.id.edit_callsign)).setText(" pa0xyz ");
        ((EditText) screen.findViewById(R.id.editTextCode)).setText("5678");
        // Each click toggles its box, which gives the saved Beep false, holdToTalk true and
        // PTTPressDisable true checked below.
        screen.findViewById(R.id.checkBox).performClick();
        screen.findViewById(R.id.checkBoxHoldToTalk).performClick();
        screen.findViewById(R.id.checkBoxNoPtt).performClick();
        select(screen.findViewById(R.id.spinner), "Peanut Second");
        ((Spinner) screen.findViewById(R.id.spinnerorientation)).setSelection(1);
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(25);
        // Idling lets the spinner and seekbar listeners run before Save reads their values.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.button2).performClick();

        assertEquals("PA0XYZ", prefs().getString("call", ""));
        assertEquals("5678", prefs().getString("code", ""));
        assertFalse(prefs().getBoolean("Beep", true));
        assertTrue(prefs().getBoolean("holdToTalk", false));
        assertTrue(prefs().getBoolean("PTTPressDisable", false));
        assertEquals("second.example", prefs().getString("masterSelect", ""));
        assertEquals(1, prefs().getInt("screenOrientation", 0));
        assertEquals(1.5f, prefs().getFloat("micGAIN", 0), 0);
        assertEquals("PA0XYZ", PeanutConfig.callsign);
        assertEquals("second.example", PeanutConfig.server);
        // Progress 25 saves a gain of (25 − 10) / 10 = 1.5, which reloads as micFactor 2.5.
        assertEquals(2.5f, PeanutConfig.micFactor, 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingTheCallsignClearsDmrIdAndTrustAndCancelDiscards() {
        prefs().edit().putString("call", "PA0ABC").putLong("dmrid", 2040001).putInt("isUSTRUSTnew", 1).commit();
        setup screen = open();
        ((EditText) screen.findViewById(R.id.edit_callsign)).setText("PA0XYZ");
        // Clicking the call field clears the id list, the trust state and the global dmrId at
        // once.
        screen.findViewById(R.id.edit_callsign).performClick();
        assertEquals(0, ((Spinner) screen.findViewById(R.id.dmrIdSpinner)).getCount());
        assertEquals("Unknown", text(screen, R.id.ustrust));
        assertEquals(0, PeanutConfig.dmrId);
        // Cancel finishes without saving, so the stored call and DMR id stay as they were.
        screen.findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("PA0ABC", prefs().getString("call", ""));
        assertEquals(2040001, prefs().getLong("dmrid", 0));
    }
}
