/*
 * Starts MainActivity under Robolectric and prints its loaded state as plain text. It relies on
 * MainActivityTest for polling and for reading view text, and on the static fields of PeanutConfig
 * that the activity fills in.
 */
package peanut.peanut;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app in its host, Robolectric, against the stand-ins of stubs/. It opens
 * MainActivity, waits for the master and room lists and prints what the screen shows, then closes.
 * Run it with: bash stubs/run.sh mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Spinner countries = activity.findViewById(R.id.CountrySpinner);
        Spinner rooms = activity.findViewById(R.id.roomSpinner);
        // Both conditions must hold before anything is printed: the masters map must not be empty
        // and the room spinner must have at least one item. Printing earlier would show empty
        // lists and a null selection.
        MainActivityTest.waitFor(() -> !PeanutConfig.masters.isEmpty() && rooms.getCount() > 0);
        System.out.println("\n== Peanut, " + MainActivityTest.text(activity, R.id.infoTextView) + " ==");
        System.out.println("Callsign:    " + PeanutConfig.callsign);
        System.out.println("Status:      " + MainActivityTest.text(activity, R.id.serverTextView));
        System.out.println("Masters:     " + PeanutConfig.masters.keySet() + ", selected " + PeanutConfig.server);
        System.out.println("Countries:   " + items(countries) + ", selected " + countries.getSelectedItem());
        System.out.println("Rooms:       " + items(rooms) + ", selected " + rooms.getSelectedItem());
        System.out.println("Description: " + MainActivityTest.text(activity, R.id.roomDescription));
        System.out.println("Channel:     " + MainActivityTest.text(activity, R.id.rxtxTime) + "\n");
        // Takes the activity through pause, stop and destroy, then idles the main looper so that
        // work posted during teardown runs before the test returns.
        controller.pause().stop().destroy();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Joins the spinner's items with ", " and adds no brackets: two items A and B give "A, B", and
     * an empty spinner gives "".
     */
    static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
        }
        return items.toString();
    }
}
