/*
 * Holds settings and link state as static fields shared by the connection, timer and lookup code.
 * Any thread may read or write these fields, and only room is volatile. ChannelState is written by
 * RxTxTimer and read by CountdownTimer and UdpConnection to tell receiving, transmitting and idle
 * apart.
 */
package peanut.peanut;

import java.util.HashMap;
import java.util.Map;

public abstract class PeanutConfig {
    public static String callsign = "N0CALL";
    public static String server = "peanut.example";
    public static int port = 6667;
    /**
     * Overwritten from byte 27 of each received voice frame; sent end frames carry -127 in that
     * byte.
     */
    public static byte channelId = -127;
    public static String lastCall = "";
    public static long dmrId;
    /**
     * Sent as byte 29 of each frame and raised after each end frame, so receivers see each
     * transmission as a new session; only its low 8 bits are sent.
     */
    public static int frameSeq = 1;
    /**
     * Three minutes; this is the limit CountdownTimer counts down.
     */
    public static long timeoutSeconds = 3 * 60;
    public static String versionName = "";
    public static boolean beepEnabled = false;
    public static boolean holdToTalk = true;
    public static int screenOrientation = 0;
    public static Map<String, String> masters = new HashMap<>();
    public static Float micFactor = 1.0f;
    public static int ustrust = 0;
    public static String password = "";
    public static boolean inricoEnabled = false;
    public static volatile String room = "ENGLISH";

    public static PeanutConfig.ConnectionState connectionState = PeanutConfig.ConnectionState.DISCONNECTED;
    public static PeanutConfig.OnOffState linkState = PeanutConfig.OnOffState.OFF;
    public static PeanutConfig.SessionState sessionState = PeanutConfig.SessionState.OFF;
    public static PeanutConfig.ChannelState channelState = PeanutConfig.ChannelState.IDLE;

    public enum ConnectionState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    public enum OnOffState {
        ON, OFF
    }

    public enum SessionState {
        ON, OFF
    }

    public enum ChannelState {
        RX, TX, IDLE
    }
}
