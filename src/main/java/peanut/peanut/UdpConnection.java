/*
 * Keeps a UDP link to a server: it logs in, receives voice and control packets on its own thread,
 * plays received audio, and sends voice and end frames. init must run before connect, because
 * received packets and status posts use its context, handler and audio. connect starts the receive
 * thread, which opens the socket and sends LOGIN. It also starts a ping timer that every 5 seconds
 * restarts a dead receive thread and logs in again when no PING has arrived for 15 seconds.
 * Packets are told apart by their first four characters, and stop logs out and tears everything
 * down.
 */
package peanut.peanut;

import app.radio.MasterLoader;
import app.radio.PcmAudio;
import app.radio.StringPadding;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class UdpConnection {

    private static DatagramSocket clientSocket;
    private static InetAddress address;
    private static long lastPingTime = 0;
    private static long pingTimeoutMs = 15 * 1000;
    private static int frameCount;
    /**
     * Holds byte 29 of the last voice frame seen; a frame with a different value starts a new
     * session and posts its callsign.
     */
    private static byte sessionSeq = 7;
    private static PcmAudio audio;
    private static Timer pingTimer;
    private static Thread receiveThread;
    private static Context context;

    private static String host;
    private static int port;
    /**
     * Set when the server answers REFU. While it is set, voice and end frames are not sent and
     * logout posts no disconnect text, so the refusal message stays on screen; logout then clears
     * it.
     */
    private static boolean refused;
    private static Handler handler;
    private static TimerTask pingTask;

    public static LinkStatus status = LinkStatus.DISCONNECTED;

    static Thread getReceiveThread() {
        return receiveThread;
    }

    static void runReceive() {
        receive();
    }

    static void pingTick() {
        checkConnection();
    }

    private static void postCallsign(String call) {

        // Message code 2 carries the callsign to show; an empty string clears it. Status text uses
        // code 1.
        handler.obtainMessage(2, 3, -1, call).sendToTarget();
    }


    private static void postStatus(String values) {
        handler.obtainMessage(1, 3, -1, values).sendToTarget();
    }


    private static void receive() {

        try {
            Log.d("thread", "Receive thread state " + receiveThread.getState().toString());

            openSocket();

            Log.d("udpConnect", "Login by Receive()");
            login();

            while (status != LinkStatus.STOPPED) {


                // A fresh zeroed buffer on each pass means bytes beyond a short packet read as 0
                // rather than as leftovers of an earlier packet.
                byte[] receiveData = new byte[1024];
                DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);

                clientSocket.receive(packet);

                // Packets from any address other than the resolved server are dropped.
                if (!address.equals(packet.getAddress())) {
                    Log.d("udpConnection", "Ignoring packet from " + packet.getAddress());
                    continue;
                }

                byte[] callData = new byte[1024];
                System.arraycopy(receiveData, 0, callData, 0, callData.length);

                // Each byte becomes one character (high byte 0)
                String responseString = new String(receiveData, 1024);

                // Voice frames are played only while connected and not transmitting, so incoming
                // audio is not played during the user's own transmission. Characters 4 to 11 hold
                // the sender's callsign, matching the layout sendAudio writes.
                if (responseString.startsWith("DPCM") && PeanutConfig.channelState != PeanutConfig.ChannelState.TX && status == LinkStatus.CONNECTED) {

                    PeanutConfig.lastCall = responseString.substring(4, 12).trim();

                    if (callData[29] != sessionSeq) {
                        Log.d("udpConnection", "Received hist call : [" + PeanutConfig.lastCall + "]");
                        Log.d("peanut", "NEW Session found ");
                        PeanutConfig.sessionState = PeanutConfig.SessionState.ON;
                        postCallsign(PeanutConfig.lastCall);
                        sessionSeq = callData[29];
                        Log.d("call", "[" + PeanutConfig.lastCall + "]");

                    }
                    // Frame type 0x10 marks an end frame. It beeps if beeps are enabled and a
                    // session was open, then closes the session, clears the shown callsign and
                    // resets frameCount.
                    if (callData[28] == 0x10) {
                        // Sound wrap-up beep
                        if (PeanutConfig.sessionState != PeanutConfig.SessionState.OFF) {
                            Log.d("beep", "beep? : " + PeanutConfig.beepEnabled);
                            if (PeanutConfig.beepEnabled) {
                                audio.enqueue(PcmAudio.generateSineWave(200, 10));
                            }
                        }
                        PeanutConfig.sessionState = PeanutConfig.SessionState.OFF;
                        Log.d("Peanut", "Received END END END");
                        postCallsign("");
                        frameCount = 0;
                    }
                    PeanutConfig.channelId = callData[27];

                    // Bytes 30 to 349 carry the 320 bytes of audio.
                    byte[] pcmStart = new byte[320];
                    System.arraycopy(callData, 30, pcmStart, 0, pcmStart.length);
                    audio.enqueue(pcmStart);

                } else if (responseString.startsWith("PING")) {

                    if (status == LinkStatus.CONNECTED) {

                        Log.d("Peanut", "Received PING from master on socket : " + clientSocket.getLocalPort());
                        updatePingTime();
                        sendPong();
                    }
                } else if (responseString.startsWith("ACK")) {
                    Log.d("Peanut", "ACK");
                    // ACK answers a login. When it comes before the link is up, a PONG and a fresh
                    // ping time keep the 15-second watchdog from treating the new link as timed
                    // out. INFO is sent on every ACK, and the STOPPED check keeps a late ACK from
                    // reviving a stopped link.
                    postStatus(context.getResources().getString(R.string.connected_peanut) + " " + MasterLoader.findMasterKey(PeanutConfig.server));
                    if (status != LinkStatus.CONNECTED) {
                        sendPong();
                        updatePingTime();
                    }
                    sendInfo();

                    if (status != LinkStatus.STOPPED) {
                        status = LinkStatus.CONNECTED;
                        PeanutConfig.connectionState = PeanutConfig.ConnectionState.CONNECTED;
                    }
                } else if (responseString.startsWith("REFU")) {

                    Log.d("Peanut", "REFU");
                    refused = true;
                    postStatus(context.getResources().getString(R.string.refused_peanut));
                    // STOPPED is set before stop so that the loop ends after this packet and
                    // checkConnection does not log in again.
                    status = LinkStatus.STOPPED;
                    PeanutConfig.connectionState = PeanutConfig.ConnectionState.DISCONNECTED;

                    stop();
                }
            }
        } catch (Exception e) {
            Log.d("Peanut", "Exeption received :  " + e.toString());
            e.printStackTrace();
            // A thread that has been replaced leaves the link, and the socket, to its successor.
            if (Thread.currentThread() != receiveThread) return;
            // Any other receive failure in the current thread stops the whole link.
            status = LinkStatus.STOPPED;

            stop();
        }
    }

    // Public API
    public static void connect(String serverHost, int serverPort) {

        host = serverHost;
        port = serverPort;

        // The switch in checkConnection does nothing for DISCONNECTED; only a stale ping time
        // moves the link on to CONNECTING and a new login.
        status = LinkStatus.DISCONNECTED;

        restartReceiveThread();
        startPingTimer();

    }

    public static void sendEndFrame() {

        Log.d("Peanut", "Create End frame!");
        // Frame layout shared with sendAudio: bytes 0–21 hold the text "DPCM", the callsign and
        // the room; 22–24 the DMR id, high byte first; 25–26 frameCount, low byte first; 27 the
        // channel id; 28 the frame type, 0x01 voice or 0x10 end; 29 the frame sequence; 30 onward
        // the audio.
        byte[] endframe = new byte[350];

        String str = "DPCM" + StringPadding.padLeft(PeanutConfig.callsign, 8) + StringPadding.padLeft(PeanutConfig.room, 8);

        byte[] strarray = str.getBytes();
        System.arraycopy(strarray, 0, endframe, 0, strarray.length);

        endframe[22] = (byte) (PeanutConfig.dmrId >> 16);
        endframe[23] = (byte) (PeanutConfig.dmrId >> 8);
        endframe[24] = (byte) (PeanutConfig.dmrId);
        // Example: frameCount 300 gives 0x2C in byte 25 and 0x01 in byte 26.
        endframe[25] = (byte) (frameCount & 0xFF);
        endframe[26] = (byte) ((frameCount >> 8) & 0xFF);
        endframe[27] = -127;
        endframe[28] = 0x10;
        endframe[29] = (byte) PeanutConfig.frameSeq;

        if (!refused) {
            if (status == LinkStatus.CONNECTED) {
                sendPacket(endframe);
            }
        }
        // Raising frameSeq after the end frame gives the next transmission a new byte 29, which
        // receivers take as a new session.
        PeanutConfig.frameSeq++;
        frameCount = 0;
    }

    public static void sendAudio(byte[] audio) {

        byte[] voice = new byte[350];

        String str = "DPCM" + StringPadding.padLeft(PeanutConfig.callsign, 8) + StringPadding.padLeft(PeanutConfig.room, 8);

        byte[] pcmArray = str.getBytes();
        // The text copied below must fit in bytes 0–21, or it would overwrite these header bytes.
        voice[22] = (byte) (PeanutConfig.dmrId >> 16);
        voice[23] = (byte) (PeanutConfig.dmrId >> 8);
        voice[24] = (byte) (PeanutConfig.dmrId);
        voice[25] = (byte) (frameCount & 0xFF);
        voice[26] = (byte) ((frameCount >> 8) & 0xFF);
        voice[27] = 0;
        voice[28] = 0x01;
        // Framsequence
        voice[29] = (byte) PeanutConfig.frameSeq;
        // Call
        System.arraycopy(pcmArray, 0, voice, 0, pcmArray.length);
        // Audio
        System.arraycopy(audio, 0, voice, 30, 320);

        if (!refused) {
            if (status == LinkStatus.CONNECTED) {
                sendPacket(voice);
            }
        }
        ++frameCount;
        // Marking TX on each frame keeps RxTxTimer in TX until 600 ms after the last frame.
        RxTxTimer.markTx();
    }

    private static void openSocket() {

        try {
            // Closing the previous socket makes a receive blocked on it throw, so a replaced
            // receive thread ends.
            if (clientSocket != null)
                clientSocket.close();

            address = InetAddress.getByName(host);
            clientSocket = new DatagramSocket();

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private static void sendInfo() {

        String msg = "INFO" + StringPadding.padLeft(PeanutConfig.callsign, 8) + StringPadding.padLeft("ANDROID", 20) + StringPadding.padLeft(PeanutConfig.versionName, 5);

        sendPacket(msg.getBytes());
    }

    public static void init(Context context, Handler handler, PcmAudio audio) {

        UdpConnection.context = context;
        UdpConnection.audio = audio;
        UdpConnection.handler = handler;
    }

    private static void login() {

        try {

            Log.d("udpConnect", "login() connect status: " + status.toString());

            if (receiveThread != null) {
                Log.d("status", "udpConnection: Threadstate login(): " + receiveThread.getState().toString());

            }

            String msg = "LOGIN" + StringPadding.padLeft(PeanutConfig.callsign, 8) + StringPadding.padLeft(PeanutConfig.password, 8);

            Log.d("Peanut", "Login.. ");
            sendPacket(msg.getBytes());
        } catch (Exception e) {
            postStatus(e.toString());
        }
    }

    private static void logout() {

        Log.d("Peanut", "Logout");

        if (!refused) {
            postStatus(context.getString(R.string.disconnect));
        }
        sendPacket("LOGOUT".getBytes());
        PeanutConfig.connectionState = PeanutConfig.ConnectionState.DISCONNECTED;
        refused = false;
    }

    private static void checkConnection() {

        if (receiveThread != null) {
            Log.d("udpConnection", "Is receive() running : " + (receiveThread.getState().toString()));

            if (status != LinkStatus.STOPPED) {
                // A thread whose run has returned is TERMINATED, so a receive loop that ended
                // while the link is not stopped gets restarted.
                if (receiveThread.getState() != Thread.State.RUNNABLE) {

                    restartReceiveThread();
                    Log.d("udpConnection", "Receive process restarted ");
                }
            }
        } else {
            Log.d("udpConnection", "Is receive() running : NULL");
        }
        if (status == LinkStatus.STOPPED) {
            stop();
        }
        // lastPingTime starts at 0. If no ACK has arrived by the first check, 5 seconds after
        // connect, the link is marked CONNECTING and login is sent again.
        if ((System.currentTimeMillis() - lastPingTime) > pingTimeoutMs) {

            Log.d("Peanut", "Peanut ( ping ) connection timeout : " + status.toString());
            status = LinkStatus.CONNECTING;
            PeanutConfig.connectionState = PeanutConfig.ConnectionState.CONNECTING;
        }

        switch (status) {
            case CONNECTED:
                break;
            case DISCONNECTED:
                break;
            case CONNECTING:
                // While CONNECTING, a LOGOUT and a new LOGIN go out every 5 seconds until an ACK
                // sets CONNECTED and refreshes the ping time.
                logout();
                postStatus(context.getResources().getString(R.string.connecting));

                Log.d("udpConnect", "Login by ping()");
                login();
                break;
            case STOPPED:
                stop();
                break;
        }
    }

    public static void sendPong() {

        Log.d("Peanut", "Sending PONG to master");

        String msg = "PONG" + StringPadding.padLeft(PeanutConfig.callsign, 8) + StringPadding.padLeft(PeanutConfig.room, 8);
        sendPacket(msg.getBytes());

    }

    private static void updatePingTime() {

        lastPingTime = System.currentTimeMillis();
    }

    private static void restartReceiveThread() {

        if (receiveThread != null) {
            receiveThread.interrupt();
        }

        receiveThread = null;

        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is assigned before start, so the new thread finds itself through it to
                // set its name.
                getReceiveThread().setName("udpConnectionReceive");
                runReceive();
            }
        });

        receiveThread.start();
        Log.d("peanut", "Einde thread? " + receiveThread.getState().toString());

    }

    private static void sendPacket(final byte[] data) {

        try {
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address, port);
            Log.d("Peanut", "Sending data to master. Socket : " + datagramPacket.getPort());
            if (clientSocket != null) {
                clientSocket.send(datagramPacket);
            } else {
                Log.d("udpConnection", "clientSocket is NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startPingTimer() {

        // Cancelling the previous task and timer keeps repeated connect calls from running several
        // ping checks at once.
        if (pingTask != null) {
            pingTask.cancel();
        }
        pingTask = new TimerTask() {
            public void run() {
                UdpConnection.pingTick();
            }
        };

        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
            Log.d("peanut", "Cancelled running Ping timer");
        }

        Log.d("peanut", "Timer : PingTimer Starting");
        pingTimer = new Timer(true);
        // The first check runs 5 seconds after connect, then every 5 seconds.
        pingTimer.schedule(pingTask, 5000, 5000);
    }

    public static void stop() {

        // Logging out first sends LOGOUT while the socket is still open.
        logout();

        status = LinkStatus.STOPPED;

        if (pingTimer != null) {
            pingTimer.cancel();
        }
        pingTimer = null;
        if (pingTask != null) {
            pingTask.cancel();
        }
        pingTask = null;

        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        // receiveThread is cleared before the socket closes. The receive thread, woken by the
        // close, then sees that it is no longer the current receive thread and returns without
        // calling stop again.
        receiveThread = null;

        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
        }
    }

    public enum LinkStatus {DISCONNECTED, CONNECTED, CONNECTING, STOPPED}
}
