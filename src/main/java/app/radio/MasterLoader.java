/*
 * Downloads a JSON list of masters from a fixed URL on a background thread. On the UI thread it
 * then replaces the static PeanutConfig.masters map, name to master, with the entries it read.
 * findMasterKey does the reverse lookup on that same shared map, so its answer depends on whether
 * a load has finished. The connection field only carries the open connection from the read to the
 * disconnect in finally.
 */
package app.radio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import peanut.peanut.PeanutConfig;

public class MasterLoader extends AsyncTask {
    private HttpURLConnection connection;

    /**
     * Reverse lookup in masters, which maps name to master: returns the first name whose master
     * equals value, or the same default as Settings.getMasterSelect.
     */
    public static String findMasterKey(String value) {

        for (Map.Entry<String, String> entry : PeanutConfig.masters.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return "peanut.example"; // key not found
    }

    /**
     * params is ignored. Lines are joined without separators, and any exception is only printed,
     * so the result is whatever had been read so far, possibly an empty string.
     */
    protected String fetchMasters(String... params) {
        StringBuilder result = new StringBuilder();

        try {
            URL url= new URL("https://www.masters.example/masters.json");

            connection = (HttpURLConnection) url.openConnection();
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Releases the connection whether or not the read succeeded.
            connection.disconnect();
        }
        return result.toString();
    }

    /**
     * Expects an array of objects, each with "master" and "name" strings. The old map is cleared
     * only after the whole array has parsed, so an unparsable response keeps the previous list. A
     * missing key partway through leaves the map partly refilled.
     */
    protected void parseMasters(String result) {
        try {
            JSONArray data = new JSONArray(result.trim());
            if (PeanutConfig.masters != null)
                PeanutConfig.masters.clear();  // We have a new list so remove old one

            for (int i=0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String master = jsonObject.getString("master");
                String name = jsonObject.getString("name");
                Log.d("json","Hupsa master : "+master+" name: "+name);
                // An entry named XX0DEV is kept only when the configured callsign is also XX0DEV;
                // otherwise it is only logged. Names are compared trimmed but stored as received.
                if (name.trim().equals("XX0DEV") && PeanutConfig.callsign.trim().equals("XX0DEV")) {
                    Log.d("setup","Name : "+name+" call : "+PeanutConfig.callsign+"]");
                    PeanutConfig.masters.put(name, master);
                } else if (name.trim().equals("XX0DEV")) {
                    Log.d("setup","2 Name : "+name+" call : "+PeanutConfig.callsign+"]");
                } else
                    PeanutConfig.masters.put(name, master);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchMasters((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread, so PeanutConfig.masters is changed on that thread even though it
        // was fetched in the background.
        parseMasters((String) result);
    }
}
