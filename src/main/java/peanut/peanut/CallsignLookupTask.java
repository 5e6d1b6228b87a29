/*
 * Looks up a callsign on the DMR user lookup web service and reports the name it finds.
 * doInBackground runs fetch on a worker thread, which reads the whole HTTP response into one
 * string. onPostExecute passes that string to parseResult on the UI thread, and parseResult posts
 * the name to the shared handler. The handler is static and shared by all tasks, so setHandler
 * must be called before any task finishes.
 */
package peanut.peanut;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsignLookupTask extends AsyncTask {

    private HttpURLConnection connection;

    private static Handler handler;

    static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    protected String fetch(String... uri) {

        StringBuilder sb = new StringBuilder();

        try {
            Log.d("callLookup", "Variabble call : " + uri[0]);
            // The callsign is trimmed and URL-encoded so that spaces or symbols in user input
            // cannot break the query string.
            URL url = new URL("https://www.radioid.net/api/dmr/user/?callsign=" + URLEncoder.encode(uri[0].trim(), "UTF-8"));

            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // Lines are joined without separators, which is harmless for JSON. If reading fails
            // part way, the text read so far is returned. An empty result makes the JSON parsing
            // in parseResult throw, so nothing is posted.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return sb.toString();
    }

    protected void parseResult(String result) {
        try {

            JSONObject mainJsonObject = new JSONObject(result);

            JSONArray mainJsonArray = mainJsonObject.getJSONArray("results");

            List<String> ids = new ArrayList<String>();
            String name = "";
            for (int i = 0; i < mainJsonArray.length(); i++) {

                JSONObject rec = mainJsonArray.getJSONObject(i);

                // name is overwritten on each pass, so the posted name is the last record's; with
                // no records it stays empty.
                name = rec.getString("fname");

                int id = rec.getInt("id");

                Log.d("callLookup", "jkkkkkk - " + name);

                ids.add(Integer.toString(id));

            }
            // A JSON null fname comes back from getString as the text "null", so it is turned into
            // an empty name here.
            if (name.equals("null")) {
                name = "";
            }

            Log.d("json", "Name is  : " + name);
            // Message code 10, with arg1 3, carries the name as its object; an empty name is
            // posted as well.
            handler.obtainMessage(10, 3, -1, name).sendToTarget();

        }

        catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("json", result);
    }

    /**
     * The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute()
     */

    @Override
    protected Object doInBackground(Object[] params) {

        return fetch((String[]) params);
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground()
     */

    @Override
    protected void onPostExecute(Object result) {

        parseResult((String) result);
    }
}
