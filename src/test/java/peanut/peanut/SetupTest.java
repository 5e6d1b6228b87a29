package peanut.peanut;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    static setup open() {
        return Robolectric.buildActivity(setup.class).setup().get();
    }

    @Test
    public void setupScreenOpensWithAllItsViews() {
        setup screen = open();
        for (int id : new int[]{R.id.edit_callsign, R.id.editTextCode, R.id.checkBox,
                R.id.checkBoxHoldToTalk, R.id.checkBoxNoPtt, R.id.spinner, R.id.spinnerorientation,
                R.id.seekBar, R.id.textView2, R.id.ustrust, R.id.dmrIdSpinner, R.id.buttonPTT,
                R.id.buttonPTTDelete, R.id.textKey, R.id.dmr_search_button,
                R.id.ustrust_search_button, R.id.dmidstatustext, R.id.button, R.id.button2}) {
            assertNotNull(screen.findViewById(id));
        }
    }
}
