/*
 * Drives MainActivity end to end under Robolectric. Preferences are written before the screen
 * opens, and waitFor turns the main looper while the app's background threads work. The app's UDP
 * traffic is checked in one of two ways: against a socket the test binds as the master (ownMaster,
 * which points PeanutConfig.port at itself), or through a second client logged in to the master at
 * peanut.example port 6667. Frames are read as ISO-8859-1 text, with 8-character right-aligned
 * fields built by pad. PeanutConfig and the audio shadows are static and shared by all tests, so
 * leave disconnects the screen and restores the port, the timeout and the recorded source after
 * each test.
 */
package peanut.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import app.radio.PcmAudio;
import app.radio.RecentCalls;

/** The app's jobs through MainActivity, against the stand-ins of stubs/ or a master of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The screen under test. It is set by open or openAs so that leave can disconnect it after
     * each test.
     */
    MainActivity activity;

    /**
     * The preference store that tests fill before opening a screen and read back after the app
     * saves.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Turns the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 50 ms so the app's threads can run, then idles the main looper so the
        // UI updates they posted take effect. The final assert fails the test if the 20 s run out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen as call and waits until the stand-ins' rooms are listed. */
    MainActivity openAs(String call, String code) throws InterruptedException {
        // commit writes synchronously, so the call and code are stored before the activity is
        // built and reads them.
        prefs().edit().putString("call", call).putString("code", code).commit();
        activity = open();
        Spinner rooms = activity.findViewById(R.id.roomSpinner);
        // Waits until rooms are listed, the master list is parsed and the shown room matches
        // PeanutConfig.room, so later steps start from a settled screen.
        waitFor(() -> rooms.getCount() > 0 && !PeanutConfig.masters.isEmpty()
                && String.valueOf(rooms.getSelectedItem()).equals(PeanutConfig.room));
        return activity;
    }

    void switchOn() throws InterruptedException {
        // The switch toggles the connection: a first click connects and a second click
        // disconnects.
        activity.findViewById(R.id.pttSwitch).performClick();
    }

    void waitConnected() throws InterruptedException {
        // Both the label and the global state must report connected, since they can change at
        // different moments.
        waitFor(() -> text(activity, R.id.serverTextView).equals("Connected to Peanut Main")
                && PeanutConfig.connectionState == PeanutConfig.ConnectionState.CONNECTED);
    }

    /**
     * %8s right-aligns a field in 8 characters, so "TEST" becomes "    TEST". Longer values are
     * not cut.
     */
    static String pad(String field) {
        return String.format("%8s", field);
    }

    static void send(DatagramSocket socket, byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length));
    }

    /** The next packet that starts with prefix; others (such as PING) are passed over. */
    static byte[] receive(DatagramSocket socket, String prefix) throws Exception {
        // Loops until a packet matches the prefix. The socket's timeout makes receive throw
        // instead of waiting forever.
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            // The first packet gives the app's address. Connecting to it lets send, which builds
            // packets without an address, reply to the app.
            if (!socket.isConnected()) {
                socket.connect(packet.getSocketAddress());
            }
            // The 1024-byte buffer is cut to the received length, so frames compare at their true
            // size, such as 350.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            // ISO-8859-1 maps every byte to exactly one char, so binary frame content cannot break
            // the prefix check.
            if (new String(data, StandardCharsets.ISO_8859_1).startsWith(prefix)) {
                return data;
            }
        }
    }

    static String receiveText(DatagramSocket socket, String prefix) throws Exception {
        return new String(receive(socket, prefix), StandardCharsets.ISO_8859_1);
    }

    /** A master of the test's own, reached as peanut.example on a port of its own. */
    static DatagramSocket ownMaster() throws Exception {
        // Port 0 binds any free port at the address peanut.example resolves to. Storing that port
        // in PeanutConfig.port makes the app connect here instead of 6667; leave restores 6667.
        DatagramSocket master = new DatagramSocket(0, InetAddress.getByName("peanut.example"));
        master.setSoTimeout(30000);
        PeanutConfig.port = master.getLocalPort();
        return master;
    }

    /** Opens the screen as PA0ABC, switches on and lets the test's own master accept the login. */
    void connectTo(DatagramSocket master) throws Exception {
        // The order matters: the login is read and answered with ACK before waiting, because the
        // app only shows connected after the ACK.
        openAs("PA0ABC", "1234");
        switchOn();
        receive(master, "LOGIN");
        send(master, "ACK".getBytes());
        waitConnected();
    }

    /** A second client logged in to the stand-in master, in room. */
    static DatagramSocket stubClient(String call, String code, String room) throws Exception {
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(10000);
        // This client joins the master on the default port 6667, unlike ownMaster. It logs in with
        // LOGIN, the call and the code, waits for ACK, then sends PONG with its room to join that
        // room.
        client.connect(InetAddress.getByName("peanut.example"), 6667);
        send(client, ("LOGIN" + pad(call) + pad(code)).getBytes());
        receive(client, "ACK");
        send(client, ("PONG" + pad(call) + pad(room)).getBytes());
        return client;
    }

    @After
    public void leave() {
        if (activity != null) {
            // Stops the app's connection and its threads so they cannot send to or alter the next
            // test's state.
            activity.disconnect();
        }
        PeanutConfig.port = 6667;
        // 3 * 60 = 180 s is the PTT timeout restored after pttTimeOutReleasesIt lowers it.
        PeanutConfig.timeoutSeconds = 3 * 60;
        // Removes the microphone source that microphone() installed.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startLoadsSettingsAsksForMicAndShowsVersion() throws Exception {
        // screenOrientation 1 is expected to request portrait.
        prefs().edit().putString("call", "PA0ABC").putInt("screenOrientation", 1).commit();
        activity = open();
        for (int id : new int[]{R.id.serverTextView, R.id.CountrySpinner, R.id.roomSpinner,
                R.id.roomDescription, R.id.callTextView, R.id.nameTextView, R.id.rxtxTime,
                R.id.pttButton, R.id.pttSwitch, R.id.setupButton, R.id.lastHeardIcon, R.id.infoTextView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("PA0ABC", PeanutConfig.callsign);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The screen is expected to ask for RECORD_AUDIO as soon as it opens.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertEquals("Ver 1.0", text(activity, R.id.infoTextView));
        waitFor(() -> text(activity, R.id.rxtxTime).equals("IDLE"));
    }

    @Test
    public void masterListSkipsTheDevMasterForOtherCallsAndFillsTheSetupList() throws Exception {
        openAs("PA0ABC", "1234");
        // The dev master is skipped for PA0ABC, so exactly two masters remain.
        assertEquals("peanut.example", PeanutConfig.masters.get("Peanut Main"));
        assertEquals("second.example", PeanutConfig.masters.get("Peanut Second"));
        assertEquals(2, PeanutConfig.masters.size());
        // The setup screen's server list shows the same two masters.
        Spinner servers = SetupTest.open().findViewById(R.id.spinner);
        assertEquals(2, servers.getCount());
    }

    @Test
    public void roomListHidesDmrAndTrustRoomsAndReselectsTheSavedCountryAndRoom() throws Exception {
        // The saved country NL and room TEST are expected to be selected again once the lists
        // load.
        prefs().edit().putString("country", "NL").putString("room", "TEST").commit();
        openAs("PA0ABC", "1234");
        Spinner countries = activity.findViewById(R.id.CountrySpinner);
        Spinner rooms = activity.findViewById(R.id.roomSpinner);
        // The expected country list, in order, as the spinner shows it.
        assertEquals("ALL, DE, NL, PEANUT, US", Start.items(countries));
        waitFor(() -> "NL".equals(countries.getSelectedItem()) && "TEST".equals(rooms.getSelectedItem()));
        assertEquals("DUTCH, TEST", Start.items(rooms));
        // Position 0 is ALL. Choosing it saves the country and lists every room except the DMR and
        // trust ones.
        countries.setSelection(0);
        waitFor(() -> "ALL".equals(prefs().getString("country", "")));
        assertEquals("DUTCH, ENGLISH, GERMAN, TEST", Start.items(rooms));
    }

    @Test
    public void choosingACountryFiltersTheRoomsAndSavesIt() throws Exception {
        openAs("PA0ABC", "1234");
        Spinner countries = activity.findViewById(R.id.CountrySpinner);
        // Position 1 is DE, whose only room is GERMAN.
        countries.setSelection(1);
        waitFor(() -> "DE".equals(prefs().getString("country", "")));
        assertEquals("GERMAN", Start.items(activity.findViewById(R.id.roomSpinner)));
    }

    @Test
    public void choosingARoomMakesItTheTalkRoomSavesItAndTellsTheMaster() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            connectTo(master);
            Spinner countries = activity.findViewById(R.id.CountrySpinner);
            Spinner rooms = activity.findViewById(R.id.roomSpinner);
            // Position 2 is NL, which lists DUTCH and TEST. Room position 1 is TEST.
            countries.setSelection(2);
            waitFor(() -> rooms.getCount() == 2);
            rooms.setSelection(1);
            waitFor(() -> "TEST".equals(PeanutConfig.room));
            // The full prefix, including the padded room, skips the PONGs still naming ENGLISH
            // that were sent before the change.
            assertEquals("PONG" + pad("PA0ABC") + pad("TEST"), receiveText(master, "PONG" + pad("PA0ABC") + pad("TEST")));
            assertEquals("TEST", prefs().getString("room", ""));
            assertEquals("Peanut test room", text(activity, R.id.roomDescription));
        }
    }

    @Test
    public void connectLogsInAnswersPingsAndSwitchesTheButtons() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            openAs("PA0ABC", "1234");
            switchOn();
            // A login frame is LOGIN followed by the call and the code, each in 8 characters.
            assertEquals("LOGIN" + pad("PA0ABC") + pad("1234"), receiveText(master, "LOGIN"));
            send(master, "ACK".getBytes());
            assertEquals("PONG" + pad("PA0ABC") + pad("ENGLISH"), receiveText(master, "PONG"));
            // After the ACK the app announces itself with INFO, the call in 8 characters, ANDROID
            // right-aligned in 20 and the version in 5.
            assertEquals("INFO" + pad("PA0ABC") + String.format("%20s%5s", "ANDROID", "1.0"), receiveText(master, "INFO"));
            waitConnected();
            // While connected, setup is locked and PTT is enabled.
            assertFalse(activity.findViewById(R.id.setupButton).isEnabled());
            assertTrue(activity.findViewById(R.id.pttButton).isEnabled());
            // Every PING from the master is answered with PONG, the call and the current room.
            send(master, "PING".getBytes());
            assertEquals("PONG" + pad("PA0ABC") + pad("ENGLISH"), receiveText(master, "PONG"));
        }
    }

    @Test
    public void refusedLoginIsShownAndStops() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            openAs("PA0ABC", "9999");
            switchOn();
            receive(master, "LOGIN");
            // REFU refuses the login. The app then stops the link and returns to disconnected.
            send(master, "REFU".getBytes());
            waitFor(() -> text(activity, R.id.serverTextView).equals("Login refused"));
            assertEquals(UdpConnection.LinkStatus.STOPPED, UdpConnection.status);
            assertEquals(PeanutConfig.ConnectionState.DISCONNECTED, PeanutConfig.connectionState);
        }
    }

    @Test
    public void fifteenSecondsWithoutPingLogsInAgain() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            connectTo(master);
            long connected = System.currentTimeMillis();
            // The test master never sends PING. After about 15 s the app sends LOGOUT and logs in
            // again; the 14000 ms check leaves slack for timing.
            receive(master, "LOGOUT");
            assertEquals("LOGIN" + pad("PA0ABC") + pad("1234"), receiveText(master, "LOGIN"));
            assertTrue(System.currentTimeMillis() - connected > 14000);
            waitFor(() -> text(activity, R.id.serverTextView).equals("Connecting…"));
        }
    }

    @Test
    public void receivedCallIsPlayedShownLookedUpListedAndEndsWithABeep() throws Exception {
        // The audio shadow calls the listener from the playback thread while the test thread
        // reads, which is why a copy-on-write list is used.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // The recent list is static, so it is cleared before this call is added to it.
        RecentCalls.getRecent().clear();
        openAs("PA0ABC", "1234");
        switchOn();
        waitConnected();
        try (DatagramSocket caller = stubClient("W1XYZ", "1111", "ENGLISH")) {
            // The frame is 350 bytes: bytes 0 to 19 hold DPCM, the call and the room; byte 28 is
            // the frame flag (0x01 for voice here, 0x10 for the end frame); byte 29 is 42; bytes
            // 30 to 349 are 320 audio bytes.
            byte[] frame = new byte[350];
            System.arraycopy(("DPCM" + pad("W1XYZ") + pad("ENGLISH")).getBytes(), 0, frame, 0, 20);
            frame[28] = 0x01;
            frame[29] = 42;
            Arrays.fill(frame, 30, 350, (byte) 5);
            Thread voice = new Thread(() -> {
                try {
                    // 75 frames 20 ms apart give about 1.5 s of voice. They are sent on their own
                    // thread so this thread can keep turning the looper.
                    for (int i = 0; i < 75; i++) {
                        send(caller, frame);
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            voice.start();
            // While receiving, the screen shows RX and PTT is disabled.
            waitFor(() -> text(activity, R.id.rxtxTime).equals("RX") && !activity.findViewById(R.id.pttButton).isEnabled());
            // The caller's name is expected to be looked up and shown next to the call.
            waitFor(() -> text(activity, R.id.callTextView).equals("W1XYZ") && text(activity, R.id.nameTextView).equals("John"));
            voice.join();
            // The 320 audio bytes are expected to be played unchanged.
            assertTrue(played.stream().anyMatch(data -> Arrays.equals(data, Arrays.copyOfRange(frame, 30, 350))));
            // Flag 0x10 turns the same frame into the end frame.
            frame[28] = 0x10;
            send(caller, frame);
            waitFor(() -> text(activity, R.id.callTextView).isEmpty());
            // The heard call is listed as the call and the name together.
            assertEquals(List.of("W1XYZ John"), RecentCalls.getRecent());
            waitFor(() -> text(activity, R.id.rxtxTime).equals("IDLE") && activity.findViewById(R.id.pttButton).isEnabled());
            // The beep is compared with the first 320 bytes of a 200 Hz sine, the same length as
            // one frame's audio.
            byte[] beep = Arrays.copyOf(PcmAudio.generateSineWave(200, 10), 320);
            assertTrue(played.stream().anyMatch(data -> Arrays.equals(data, beep)));
        }
    }

    /** A microphone that gives 160 samples every 20 ms: 1000, then -30000, then 1000s. */
    static void microphone() {
        // PTT needs the microphone permission, so it is granted together with the source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read takes 20 ms, like real capture. It fills the requested size with 1000 and puts
        // -30000 in the second sample, which tests scaling and clipping.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Returning 0 lets an interrupted read end without data.
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 1000);
                data[offset + 1] = -30000;
                return size;
            }
        });
    }

    /** The listener's frames up to and with the end frame, at most 1000. */
    static List<byte[]> untilEnd(DatagramSocket listener) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // The cap of 1000 frames keeps a missing end frame from looping forever. Byte 28 equal to
        // 0x10 marks the end frame.
        while (frames.size() < 1000) {
            frames.add(receive(listener, "DPCM"));
            if (frames.get(frames.size() - 1)[28] == 0x10) {
                return frames;
            }
        }
        throw new AssertionError("no end frame");
    }

    /** Connects as PA0ABC to the stand-in master; listener is a second client in the same room. */
    DatagramSocket onAirListener() throws Exception {
        microphone();
        openAs("PA0ABC", "1234");
        switchOn();
        waitConnected();
        return stubClient("W1XYZ", "1111", "ENGLISH");
    }

    @Test
    public void pttSendsTheMicScaledByItsGainCountsDownAndReleaseSendsTheEndFrame() throws Exception {
        // A micGAIN of 0.5 loads as factor 1.5. The DMR id is written so the app puts it into each
        // frame.
        prefs().edit().putFloat("micGAIN", 0.5f).putLong("dmrid", 2040001).commit();
        try (DatagramSocket listener = onAirListener()) {
            activity.findViewById(R.id.pttButton).performClick();
            byte[] frame = receive(listener, "DPCM");
            assertEquals(350, frame.length);
            assertEquals("DPCM" + pad("PA0ABC") + pad("ENGLISH"), new String(frame, 0, 20, StandardCharsets.ISO_8859_1));
            // Bytes 22 to 24 carry the DMR id big-endian in 24 bits, here 2040001.
            assertEquals(2040001, (frame[22] & 0xff) << 16 | (frame[23] & 0xff) << 8 | (frame[24] & 0xff));
            assertEquals(0x01, frame[28]);
            // Samples are little-endian 16-bit. 1000 × 1.5 = 1500, while -30000 × 1.5 = -45000 is
            // expected to be clipped to -32768.
            assertEquals(1500, (frame[30] & 0xff) | (frame[31] << 8));
            assertEquals(-32768, (frame[32] & 0xff) | (frame[33] << 8));
            // With the 180 s timeout the label counts down, so "ON AIR 02:5" means 2:50 to 2:59
            // remain.
            waitFor(() -> text(activity, R.id.pttButton).startsWith("ON AIR 02:5")
                    && text(activity, R.id.rxtxTime).equals("TX"));
            activity.findViewById(R.id.pttButton).performClick();
            List<byte[]> frames = untilEnd(listener);
            byte[] end = frames.get(frames.size() - 1);
            assertEquals("DPCM" + pad("PA0ABC") + pad("ENGLISH"), new String(end, 0, 20, StandardCharsets.ISO_8859_1));
            // The end frame keeps the header and byte 29 of the voice frames and carries -127 at
            // byte 27.
            assertEquals(-127, end[27]);
            assertEquals(frame[29], end[29]);
        }
    }

    @Test
    public void pttTimeOutReleasesIt() throws Exception {
        // With a 2 s timeout PTT must go to TX and then release by itself.
        PeanutConfig.timeoutSeconds = 2;
        try (DatagramSocket listener = onAirListener()) {
            activity.findViewById(R.id.pttButton).performClick();
            waitFor(() -> PeanutConfig.channelState == PeanutConfig.ChannelState.TX);
            waitFor(() -> PeanutConfig.channelState == PeanutConfig.ChannelState.IDLE);
            int frames = untilEnd(listener).size();
            // 2 s of 20 ms frames is about 100 frames. The bounds of 50 to 200 leave room for
            // timing.
            assertTrue(frames > 50 && frames < 200);
        }
    }

    @Test
    public void holdToTalkAndTheLearnedKeyKeyThePtt() throws Exception {
        prefs().edit().putBoolean("holdToTalk", true).commit();
        try (DatagramSocket listener = onAirListener()) {
            View ptt = activity.findViewById(R.id.pttButton);
            // With hold-to-talk, touch down keys PTT and touch up releases it, which sends the end
            // frame.
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            receive(listener, "DPCM");
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            untilEnd(listener);
            // The first session is closed and the key is saved before the second screen opens, so
            // that screen picks up PTTKEY F1.
            activity.disconnect();
            prefs().edit().putInt("PTTKEY", KeyEvent.KEYCODE_F1).commit();
            activity = null;
        }
        try (DatagramSocket listener = onAirListener()) {
            // The screen must be idle before the learned key is pressed.
            waitFor(() -> PeanutConfig.channelState == PeanutConfig.ChannelState.IDLE);
            activity.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
            receive(listener, "DPCM");
            waitFor(() -> PeanutConfig.channelState == PeanutConfig.ChannelState.TX);
            activity.onKeyUp(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
            untilEnd(listener);
        }
    }

    @Test
    public void pttNeedsTheMicPermissionAndAConnection() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            connectTo(master);
            // This test grants no microphone permission, so the click must leave the label at PTT.
            activity.findViewById(R.id.pttButton).performClick();
            assertEquals("PTT", text(activity, R.id.pttButton));
            // The second toggle disconnects. After that, even with the permission, startPtt must
            // not key up without a connection.
            switchOn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.startPtt();
            assertEquals("PTT", text(activity, R.id.pttButton));
        }
    }

    @Test
    public void switchingOffLogsOutAndShowsDisconnect() throws Exception {
        try (DatagramSocket master = ownMaster()) {
            connectTo(master);
            // The player is taken before switching off, so its thread can be checked to end within
            // 5 s of the LOGOUT.
            PcmAudio player = activity.audio;
            switchOn();
            receive(master, "LOGOUT");
            player.join(5000);
            assertFalse(player.isAlive());
            waitFor(() -> text(activity, R.id.serverTextView).equals("Disconnected"));
            assertTrue(activity.findViewById(R.id.setupButton).isEnabled());
            assertFalse(activity.findViewById(R.id.pttButton).isEnabled());
        }
    }

    @Test
    public void lastHeardShowsTheRecentCalls() throws Exception {
        // Four calls go into the static list, and the dialog shows only the three latest, one per
        // line.
        activity = open();
        for (String call : new String[]{"PA0AAA Ann", "PA0BBB Bob", "PA0CCC Cees", "PA0DDD Dirk"}) {
            RecentCalls.addRecent(call);
        }
        activity.findViewById(R.id.lastHeardIcon).performClick();
        TextView calls = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("PA0BBB Bob\nPA0CCC Cees\nPA0DDD Dirk\n", calls.getText().toString());
    }

    @Test
    public void dpadChangesTheSavedVolumeByTenPercentAndSavesIt() throws Exception {
        // From the saved 50, right twice and left once gives 60. The stream volume is 0.6 of max,
        // rounded half up, and 60 is saved.
        prefs().edit().putInt("Volume", 50).commit();
        activity = open();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals((int) (0.6 * max + 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, prefs().getInt("Volume", -1));
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        activity = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first BACK only shows a toast. A second within two seconds finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertEquals("Please click BACK again to exit Peanut", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
