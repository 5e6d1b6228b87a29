/*
 * Runs a settings screen that loads the saved Settings into its widgets, lets the user edit them,
 * and on Save writes them back and mirrors most of them into the static PeanutConfig fields before
 * closing. Two AsyncTask lookups take the callsign typed in the field. One fills the DMR ID
 * spinner from radioid.net, and the other sets the ustrust flag from a search service. Both parse
 * their replies on the UI thread. The listeners and tasks share state through this activity's
 * fields and PeanutConfig.dmrId. The value the Save button stores as the DMR ID is whichever ID
 * the spinner last reported, or 0 after a reset.
 */
package peanut.peanut;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.radio.MasterLoader;
import app.radio.Settings;

public class setup extends AppCompatActivity {

    /**
     * Created in onCreate before any widget is filled, and read by every load step and every Save
     * step.
     */
    Settings settings;


    /**
     * Set by the learn-PTT button and cleared by onKeyDown once it has captured a key, so only the
     * first key pressed afterwards is learned.
     */
    private boolean waitingForKey = false;
    /**
     * A value of 0 means no key is learned. The delete button sets it to 0, and the load step then
     * shows "No key learned".
     */
    private int pttKey = 0;
    /**
     * Holds the position last reported by the orientation spinner, and Save stores it as the
     * orientation setting.
     */
    private int screenOrientation=0;
    /**
     * Reassigned by the search button and by the DMR lookup, which always find the same view
     * again.
     */
    private Spinner dmrIdSpinner;
    /**
     * Kept in gain units, not slider units, so Save can store it directly and derive the mic
     * factor from it.
     */
    private Float micGain = 1.0f;
    private int maxProgress = 200;
    /**
     * Serves as both the number of slider steps per 1.0 of gain and the offset that lets the
     * slider reach negative gains.
     */
    private int progressScale = 10;
    /**
     * Holds 1 or 0. It is set at load, by the ustrust lookup and by a click on the callsign field,
     * and Save stores it.
     */
    private int ustrust=0;

    /**
     * Returns the reader's whole content as one string, or an empty string if the reader is
     * already at its end.
     */
    static String readText(Reader reader) throws IOException {
        return readAllChars(reader);
    }

    private static String readAllChars(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // Reads one char at a time until read() returns -1, so line breaks are kept, unlike the
        // readLine loops in the download methods.
        for (; (cp = rd.read()) != -1;) {
            sb.append((char) cp);
        }
        return sb.toString();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);


        settings = new Settings(this);
        final EditText callsignEdit;
        final EditText codeEdit;
        final CheckBox checkboxBeep;
        final CheckBox checkboxHoldToTalk;
        final CheckBox checkboxNoPtt;
        final Spinner masterSpinner;
        final Spinner orientationSpinner;
        final android.widget.SeekBar seekBar;
        final TextView gainText;
        final TextView ustrustText;

        callsignEdit = (EditText) findViewById(R.id.edit_callsign);
        codeEdit = (EditText) findViewById(R.id.editTextCode);
        checkboxBeep = (CheckBox) findViewById(R.id.checkBox);
        checkboxHoldToTalk = (CheckBox) findViewById(R.id.checkBoxHoldToTalk);
        checkboxNoPtt = (CheckBox) findViewById(R.id.checkBoxNoPtt);


        masterSpinner = (Spinner) findViewById(R.id.spinner);
        orientationSpinner = (Spinner) findViewById(R.id.spinnerorientation);
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekBar);
        gainText = (TextView) findViewById(R.id.textView2);
        ustrustText = (TextView) findViewById(R.id.ustrust);
        dmrIdSpinner = (Spinner) findViewById(R.id.dmrIdSpinner);


        // Any stored value other than 1 is shown and kept as "not in" with ustrust set to 0.
        if(settings.getUstrust()==1)
        {
            ustrustText.setText(R.string.inustrust);
            ustrust=1;
        }
        else
        {
            ustrustText.setText(R.string.notinustrust);
            ustrust=0;
        }

        checkboxBeep.setChecked(settings.isBeep());
        checkboxHoldToTalk.setChecked(settings.isHoldToTalk());
        checkboxNoPtt.setChecked(settings.isPttPressDisabled());
        callsignEdit.setText(settings.getCall());
        codeEdit.setText(settings.getCode());
        orientationSpinner.setSelection(settings.getScreenOrientation());

        Log.d("gain", "saved gain :" + settings.getMicGain() + " MAX :" + (maxProgress / progressScale));

        Log.d("gain", "GAIN GAIN :" + Float.toString(settings.getMicGain()));
        micGain = settings.getMicGain();

        // Applies the inverse of the slider mapping, with the product truncated to an int. For
        // example, a saved gain of 0.5 gives 5 + 10 = 15.
        seekBar.setProgress((int) (settings.getMicGain() * progressScale) + progressScale);
        gainText.setText(Float.toString(settings.getMicGain()));

        java.util.List<String> dmrIds = new ArrayList<String>();
        // Starts the spinner with only the saved ID. A lookup replaces this list with a new
        // adapter.
        dmrIds.add(settings.getDmrId().toString());

        ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, dmrIds);
        spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
        dmrIdSpinner.setAdapter(spinnerArrayAdapter3);


        java.util.List<String> masterNames = new ArrayList<String>();
        // Adds the names in the map's iteration order, so a spinner position and an index into
        // masterNames refer to the same key.
        for (Map.Entry<String, String> entry : PeanutConfig.masters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d("jaja", "key : " + key);

            masterNames.add(key);
        }

        masterSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, masterNames));
        // The settings store the master's value from masters, not its key. It is mapped back to a
        // key here so the matching entry can be selected in the list.
        masterSpinner.setSelection(masterNames.indexOf(MasterLoader.findMasterKey(settings.getMasterSelect())));


        final Button buttonPtt = (Button) findViewById(R.id.buttonPTT);
        final Button buttonPttDelete = (Button) findViewById(R.id.buttonPTTDelete);
        final TextView textKey = (TextView) findViewById(R.id.textKey);
        final Button dmr_search_button = findViewById(R.id.dmr_search_button);



        final Button ustrust_search_button = findViewById(R.id.ustrust_search_button);

        final TextView txtDmrStatus = (TextView) findViewById(R.id.dmidstatustext);


        // savedKey and pttKey start equal. Only pttKey changes later, through learning or
        // deleting.
        int savedKey = settings.getPttKey();
        pttKey = settings.getPttKey();

        if (savedKey != 0) {
            textKey.setText("Key : " + Integer.toString(savedKey));
        } else {
            textKey.setText("No key learned");
        }


        callsignEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicking the callsign field discards the previous lookup. The DMR ID goes back
                // to 0, so Save stores 0 unless a new search selects an ID.
                PeanutConfig.dmrId = 0;
                try {
                    // Clears the list captured from onCreate and gives the spinner a new adapter
                    // over the now empty list.
                    dmrIds.clear();
                    //Clean the spinner on every new search text
                    ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, dmrIds);
                    dmrIdSpinner.setAdapter(spinnerArrayAdapter3);
                    ustrust=0;
                    //set the ustrust text to default
                    ustrustText.setText("Unknown");
                } catch (Exception e) {
                }

            }
        });

        dmr_search_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtDmrStatus.setText("Searching..");
                // The lookup runs off the UI thread. Its result arrives only after this handler
                // returns, so the setAdapter(null) below always happens before the new adapter is
                // set.
                new DmrIdLookupTask().execute(new String[]{callsignEdit.getText().toString().trim()});

                dmrIdSpinner = findViewById(R.id.dmrIdSpinner);

                dmrIdSpinner.setAdapter(null);

            }
        });
        ustrust_search_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new UstrustLookupTask().execute(new String[]{callsignEdit.getText().toString().trim()});


            }
        });

        buttonPtt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textKey.setText("Press the PTT");
                // The key code itself is captured in onKeyDown.
                waitingForKey = true;
            }
        });
        buttonPttDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textKey.setText("Deleted the PTT");
                // Only the in-memory value changes here. The setting stays as it was until Save
                // stores pttKey.
                pttKey = 0;
            }
        });

        settings.getScreenOrientation();

        masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String master = PeanutConfig.masters.get(masterSpinner.getSelectedItem());
                Log.d("json", "master ip : " + master);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Log.d("orient", "pos : " + pos);
                // The position is used directly as the orientation value that is saved.
                screenOrientation = pos;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        dmrIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Items are always decimal ID strings, whether from the saved ID or from the
                // lookup's integer IDs.
                String dmrId = dmrIdSpinner.getSelectedItem().toString();
                if (dmrId != null) {
                    // The selection is the only path that copies a looked-up ID into
                    // PeanutConfig.dmrId, which Save then persists.
                    PeanutConfig.dmrId = Long.parseLong(dmrId);
                    Log.d("selected", "Selected DMR ID : " + PeanutConfig.dmrId);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The slider and the saved gain are tied by progress = gain * 10 + 10, so progress 0 is
        // gain -1.0 and a gain of 1.5 sits at progress 25.
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // updated continuously as the user slides the thumb
                micGain = (progress - progressScale) / (float) progressScale;
                Log.d("seek", "Seek : " + micGain);
                gainText.setText(Float.toString(micGain));

            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                // called when the user first touches the SeekBar
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                // called after the user finishes moving the SeekBar

            }
        });


        final Button buttonCancel = (Button) findViewById(R.id.button);
        final Button buttonSave = (Button) findViewById(R.id.button2);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The callsign is saved upper-cased and trimmed, and the global is read back from
                // Settings so both hold the same text.
                settings.setCall(callsignEdit.getText().toString().toUpperCase().trim());
                PeanutConfig.callsign = settings.getCall();
                // Stores the ID from the last spinner selection, or 0 if the field was clicked or
                // a lookup failed since then.
                settings.setDmrId(PeanutConfig.dmrId);
                PeanutConfig.dmrId = settings.getDmrId();
                settings.setUstrust(ustrust);
                PeanutConfig.ustrust = settings.getUstrust();
                settings.setCode(codeEdit.getText().toString().trim());
                PeanutConfig.password = codeEdit.getText().toString().trim();
                settings.setBeep(checkboxBeep.isChecked());
                PeanutConfig.beepEnabled = checkboxBeep.isChecked();
                settings.setHoldToTalk(checkboxHoldToTalk.isChecked());
                settings.setPttPressDisable(checkboxNoPtt.isChecked());
                PeanutConfig.holdToTalk = checkboxHoldToTalk.isChecked();
                PeanutConfig.beepEnabled = checkboxBeep.isChecked();
                // The factor is offset by one from the gain, so the lowest slider position (gain
                // -1.0) gives a factor of 0.0.
                PeanutConfig.micFactor = micGain + 1.0f;
                // The raw gain from -1.0 upward is stored, not the factor, so the load step can
                // place the slider with gain * 10 + 10. A gain of -0.5 stores -0.5, and the factor
                // becomes 0.5.
                settings.setMicGain(micGain);
                // Saves 0 if the key was deleted and none was learned afterwards.
                settings.setPttKey(pttKey);
                settings.setScreenOrientation(screenOrientation);
                // Stores the map value for the selected name, which load maps back to a key
                // through MasterLoader.findMasterKey.
                settings.setMasterSelect(PeanutConfig.masters.get(masterSpinner.getSelectedItem()));


                // Runs after every setter, so it reads the values just written.
                settings.loadIntoGlobals();

                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("KEYup", Integer.toString(keyCode));

        // The learned key is also passed on to super, so a key such as Back is both recorded and
        // handled as usual.
        if (waitingForKey) {
            ((TextView) findViewById(R.id.textKey)).setText("Key : " + Integer.toString(keyCode));
            pttKey = keyCode;
            waitingForKey = false;

        }
        // Letting super decide the return value keeps normal key handling for every key, learned
        // or not.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used raw. The only parameter is the callsign in a String[], and the result is the response
     * body as a String.
     */
    public class DmrIdLookupTask extends AsyncTask {

        @Override
        protected String doInBackground(Object[] params) {
            // Runs on a worker thread, and its result is handed to onPostExecute on the UI thread.
            return download((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns a String, never null.
            parseResult((String) result);
        }

        /**
         * Runs on the UI thread after the download. An empty or partial body from a failed
         * download, or an empty results array, shows "No DMR id!" and resets the stored ID to 0.
         */
        protected void parseResult(String result) {
            try {
                List<String> results = new ArrayList<String>();
                JSONObject jObject = new JSONObject(result);
                // Expects an object holding a "results" array. A missing key or non-JSON text
                // throws JSONException and takes the "No DMR id!" path.
                JSONArray jResults = jObject.getJSONArray("results");
                java.util.List<String> dmrIds = new ArrayList<String>();
                for (int i = 0; i < jResults.length(); i++) {
                    JSONObject jDmrIDObj = jResults.getJSONObject(i);
                    String name = jDmrIDObj.getString("callsign");
                    // A result without "callsign" or "id", or with an id that is not an int, also
                    // ends in the catch block, and any IDs already read are dropped.
                    int dmrid = jDmrIDObj.getInt("id");
                    Log.d("callLookup", "jkkkkkk - " + name);
                    dmrIds.add(Integer.toString(dmrid));


                }
                // Throwing here sends an empty result through the same reset path as unparsable
                // text.
                if (dmrIds.isEmpty())
                    throw new JSONException("No results");
                // Installing a new adapter lets the spinner report a selection, which is what
                // copies the first ID into PeanutConfig.dmrId.
                dmrIdSpinner = findViewById(R.id.dmrIdSpinner);
                ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, dmrIds);
                spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);

                dmrIdSpinner.setAdapter(spinnerArrayAdapter3);


                String Found = "";
                Log.d("json", "Name is  : " + Found);
                ((TextView) findViewById(R.id.dmidstatustext)).setText("Found id");

            } catch (JSONException e) {
                ((TextView) findViewById(R.id.dmidstatustext)).setText("No DMR id!");
                // Resets the global so Save does not persist an ID from an earlier search.
                PeanutConfig.dmrId = 0;

                e.printStackTrace();
            }
            Log.d("json", result);
        }

        /**
         * URL-encodes the callsign and joins the response lines without separators, which leaves
         * JSON intact. On any exception it returns what was read so far, often an empty string.
         */
        protected String download(String... params) {
            BufferedReader bufferedReader = null;
            HttpURLConnection urlConnection = null;
            URL url = null;
            StringBuilder result = new StringBuilder();
            try {
                Log.d("callLookup", "Variabble call : " + params[0]);
                // Encoding keeps a callsign containing spaces or symbols from breaking the query
                // string. For example, "AB 1" becomes "AB+1".
                String encodedCall = URLEncoder.encode(params[0], "UTF-8");
                if (Build.VERSION.SDK_INT >= 29) {
                    url = new URL("https://www.radioid.net/api/dmr/user/?callsign=" + encodedCall);
                } else {
                    url = new URL("https://www.radioid.net/api/dmr/user/?callsign=" + encodedCall);
                }

                urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream throws for error status codes, so an HTTP error ends in the catch
                // block with an empty result.
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();                    // disconnect
                }
            }
            // Reached only after an exception. Returning the builder instead of null keeps the
            // cast and the parse in onPostExecute from failing on null.
            return result.toString();
        }
    }

    /**
     * Same raw AsyncTask shape as the DMR lookup. It takes the callsign and returns a body that
     * parseResult reads as a JSON array.
     */
    public class UstrustLookupTask extends AsyncTask {

        @Override
        protected String doInBackground(Object[] params) {
            return download((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseResult((String) result);
        }

        protected void parseResult(String result) {
            try {
                Log.d("ustrust", "result:" + result);

                // Trims the text so surrounding whitespace does not fail the parse. An empty reply
                // still throws JSONException and ends as "not in".
                JSONArray jArr = new JSONArray(result.trim());

                // Reading index 0 first makes an empty array throw and land in the "not in" branch
                // before the loop runs.
                String Found = jArr.getJSONObject(0).getString("found");
                Log.d("ustrust","Total found : "+ jArr.length());

                // the last entry's flag decides
                for( int i =0;i<jArr.length();i++ ){
                    Found = jArr.getJSONObject(i).getString("found");
                }




                Log.d("json", "Found?  : " + Found);
                // Only the exact text "true" sets the flag. Any other value, or a missing key,
                // leaves it at 0.
                if (Found.equals("true")) {
                    ((TextView) findViewById(R.id.ustrust)).setText(R.string.inustrust);
                    ustrust=1;

                } else {
                    ((TextView) findViewById(R.id.ustrust)).setText(R.string.notinustrust);
                    ustrust=0;
                }
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.ustrust)).setText(R.string.notinustrust);
                // A parse failure clears any earlier positive result, so Save then stores 0.
                ustrust=0;
                Log.d("ustrust", e.toString());
                e.printStackTrace();
            }
            Log.d("ustrust", result);
        }

        /**
         * Reads the reply twice. If the first read fails, the exception skips the second read and
         * the empty result ends as "not in".
         */
        protected String download(String... params) {
            BufferedReader bufferedReader = null;
            HttpURLConnection urlConnection = null;
            URL url = null;
            StringBuilder result = new StringBuilder();
            try {
                Log.d("ustrust", "Variabble call : " + params[0]);
                String encodedCall = URLEncoder.encode(params[0], "UTF-8");
                if (Build.VERSION.SDK_INT >= 29) {
                    url = new URL("https://lookup.example/api/search.php?call=" + encodedCall);
                } else {
                    url = new URL("https://lookup.example/api/search.php?call=" + encodedCall);
                }

                // the response is fetched once for logging, then again for parsing
                URL in = new URL("https://lookup.example/api/search.php?call=" + encodedCall);
                // readText pulls the whole first body, including line breaks, so it can be logged
                // as received.
                InputStream is = in.openStream();
                BufferedReader rd= new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String out = readText(rd);
                rd.close();
                Log.d("ustrust",out);


                // The second connection supplies the text that is returned and parsed.
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();                    // disconnect
                }
            }
            // Reached only after an exception, with whatever was read before it, which parseResult
            // treats as "not in" unless it parses.
            return result.toString();
        }
    }

}
