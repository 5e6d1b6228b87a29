/*
 * Fetches the room list from PeanutConfig.server at /api/rooms4.json on a background thread. On
 * the UI thread, populateRooms parses it into RoomInfo entries, skipping DMR rooms when there is
 * no DMR id and ustrust rooms unless enabled. It then fills the country and room spinners of the
 * Activity that was passed in, selecting the saved country and room from Settings. getRoomNames,
 * filterRooms and getRoomDescription all read the rooms list, so their results reflect the last
 * successful populateRooms. The context must be an Activity that contains both spinners.
 */
package app.radio;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import peanut.peanut.PeanutConfig;
import peanut.peanut.R;

public class RoomLoader extends AsyncTask {
    /**
     * An inner class, not static, so each instance is created through a RoomLoader, as
     * populateRooms does.
     */
    public class RoomInfo {
        public String room;
        public String country;
        public String type;
        public String description;
    }

    private Context context;
    HttpURLConnection connection;
    /**
     * Raw list of RoomInfo, cleared and refilled by populateRooms.
     */
    private List rooms;
    Settings settings;

    public RoomLoader(Context context) {
        this.context=context;
        this.rooms = new ArrayList<RoomInfo>();
    }

    /**
     * params is ignored. The response lines are joined without separators, and on any error the
     * text read so far is returned.
     */
    protected String fetchRooms(String... params) {
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL("https://" + PeanutConfig.server + "/api/rooms4.json");

            connection = (HttpURLConnection) url.openConnection();
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.d("getRooms","getRooms Done from reader");

            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            Log.d("getRooms","getRooms After while");

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            connection.disconnect();
        }
        return result.toString();
    }

    /**
     * Upper-cases the country of every room whose type is not exactly "local", removes duplicates
     * through a HashSet, adds PEANUT, sorts, and puts ALL first. For example, rooms in nl, us and
     * one local room give ALL, NL, PEANUT, US.
     */
    public List getRoomNames() {
        List countries = new ArrayList<>();
        for (Object room : rooms) {
            if (!((RoomInfo) room).type.equals("local"))
                 countries.add( ((RoomInfo) room).country.toUpperCase() );
        }
        // If some room's country is itself "peanut", PEANUT appears twice, since it is added after
        // the duplicates are removed.
        Set<String> s = new HashSet<String>((List) countries);
        countries = new ArrayList<String>(s);
        countries.add("PEANUT");
        Collections.sort((List<String>) countries);
        countries.add(0,"ALL");
        return countries;
    }

    /**
     * Matches the room name exactly and with case. The names filterRooms returns are upper-cased,
     * so they match only rooms whose names are already upper case.
     */
    public String getRoomDescription(String roomName) {
        for (Object room : rooms) {
            if (roomName.equals(((RoomInfo) room).room))
                return ((RoomInfo) room).description;
        }
        return "Not found";
    }


    /**
     * ALL keeps every room. PEANUT keeps rooms whose type is exactly "local", so the DEVTEST rooms
     * typed "LOCAL" are left out. Any other value is lower-cased and compared with the stored
     * country as given. The names are upper-cased and sorted, and duplicates are kept.
     */
    public List filterRooms(String country) {
        List countries = new ArrayList<>();
        for (Object room : rooms) {
            if (country.equals("ALL")) {
                countries.add(((RoomInfo) room).room.toUpperCase());
            }
            else if (country.equals("PEANUT")) {
                if (((RoomInfo) room).type.equals("local"))
                    countries.add(((RoomInfo) room).room.toUpperCase());
            } else {
                if (country.toLowerCase().equals(((RoomInfo) room).country))
                    countries.add(((RoomInfo) room).room.toUpperCase());
            }
        }
        Collections.sort ((List<String>) countries);
        return countries;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchRooms((String[]) params);
    }

    protected void populateRooms(String result) {
        Log.d("getRooms","getRooms onPostExecute");
        Log.d("getRooms","getRooms "+result);

        try {
            // The array is parsed before clearing, so an unparsable response keeps the old rooms.
            // An error partway through the loop leaves a partial list and the spinners unchanged.
            JSONArray data = new JSONArray(result);
            rooms.clear();

            List<String> roomNames = new ArrayList<String>();
            Log.d("getRooms","getRooms len : "+data.length());
            for (int i=0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                // Skip DMR rooms without a DMR id and US-trust rooms unless enabled
                if (PeanutConfig.dmrId == 0 && jsonObject.getString("type").equals("DMR"))
                         continue;
                if (PeanutConfig.ustrust == 0 && jsonObject.getString("ustrust").equals("1"))
                        continue;

                // roomNames keeps the names as received; the DEVTEST entries below go only into
                // rooms, so they are missing from this initial spinner list.
                roomNames.add( jsonObject.getString("room"));
                RoomLoader.RoomInfo roomInfo = new RoomLoader.RoomInfo();
                roomInfo.room = jsonObject.getString("room");
                roomInfo.country = jsonObject.getString("country");
                roomInfo.type = jsonObject.getString("type");
                roomInfo.description = jsonObject.getString("description");
                rooms.add(roomInfo);

            }
            // Both blocks add the same DEVTEST room, each for one specific callsign.
            if (PeanutConfig.callsign.trim().equals("XX0TST")) {
                RoomLoader.RoomInfo roomInfo = new RoomLoader.RoomInfo();
                roomInfo.room = "DEVTEST";
                roomInfo.country = "nl";
                roomInfo.type = "LOCAL";
                roomInfo.description = "Private Room";
                rooms.add(roomInfo);
            }
            if (PeanutConfig.callsign.trim().equals("XX0DEV")) {
                RoomLoader.RoomInfo roomInfo = new RoomLoader.RoomInfo();
                roomInfo.room = "DEVTEST";
                roomInfo.country = "nl";
                roomInfo.type = "LOCAL";
                roomInfo.description = "Private Room";
                rooms.add(roomInfo);
            }

            Collections.sort(roomNames);

            // Read only for the saved country and room used to preselect the two spinners.
            settings = new Settings(context);

            List country = getRoomNames();

            Spinner spinner = (Spinner) ((Activity)context).findViewById(R.id.CountrySpinner);
            final ArrayAdapter countryadapter = new ArrayAdapter(context, R.layout.spinner_item, country);
            spinner.setAdapter(countryadapter);
            countryadapter.notifyDataSetChanged();

            Log.d("spin","Selected saved room : "+settings.getCountry());
            // getPosition returns -1 when the saved country is not in the list.
            spinner.setSelection(countryadapter.getPosition(settings.getCountry()));
            // Set saved country as selected

            // Load the room spinner with the complete room list

            Spinner roomSpinner = (Spinner) ((Activity)context).findViewById(R.id.roomSpinner);
            final ArrayAdapter roomAdapter = new ArrayAdapter(context, R.layout.spinner_item, roomNames);
            roomSpinner.setAdapter(roomAdapter);
            // Case-sensitive lookup among the names as received; it gives -1 when the saved room
            // was filtered out or is missing.
            final int position = roomNames.indexOf(settings.getRoom());
            roomSpinner.setSelection(position);
            roomAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.d("jaja",e.toString());
            e.getStackTrace();
        }

    }

    @Override
    protected void onPostExecute(Object result) {
        populateRooms((String) result);
    }

    @Override
    protected void onPreExecute() {
    }

}
