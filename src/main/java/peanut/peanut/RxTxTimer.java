/*
 * Works out whether audio is being received, sent or neither from the times of the last RX and TX
 * marks. markRx and markTx stamp the current time. A daemon timer started by start calls
 * updateState every 20 ms, which picks the state. Only when the state changes does updateState
 * post it to the handler and copy it into PeanutConfig.channelState. The marks and the check are
 * synchronized on the class, so a stamp cannot land in the middle of a check.
 */
package peanut.peanut;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RxTxTimer {
    private static volatile boolean running = true;

    private static long rxTime;
    private static long txTime;
    /**
     * Example: after markTx at time t, ticks up to t+599 report TX and the first tick at t+600 or
     * later reports IDLE, so short gaps between voice frames do not flip the state.
     */
    private static long timeoutMs = 600;               // 600 ms hang time

    public static TrafficState state;
    private static TrafficState lastState;
    private static Timer timer;
    private static Handler handler;


    public enum TrafficState {
        RX, TX, IDLE

    }

    /**
     * Called on every timer tick (20 ms).
     */
    static void tick() {

        updateState();
    }

    static void postState(PeanutConfig.ChannelState state) {

        // Message code 1, with arg1 3, carries the ChannelState as its object.
        handler.obtainMessage(1, 3, -1, state).sendToTarget();
    }

    public static synchronized void markRx() {
        rxTime = System.currentTimeMillis();
    }

    public static synchronized void markTx() {
        txTime = System.currentTimeMillis();
    }

    /**
     * Derives the traffic state from the last RX/TX times and posts changes.
     */
    private static synchronized void updateState() {

        try {

            long now = System.currentTimeMillis();
            // RX is checked first, so when both marks are fresh, receiving wins and the TX mark is
            // cleared.
            if (now - rxTime < timeoutMs) {
                state = TrafficState.RX;
                txTime = 0;
            } else if (now - txTime < timeoutMs) {
                state = TrafficState.TX;
                rxTime = 0;
            } else {
                state = TrafficState.IDLE;
                rxTime = 0;
                txTime = 0;
            }

            // lastState starts as null, so the first tick always posts a state.
            if (state != lastState) {
                Log.d("TimerRXTX", state.toString());

                switch (state) {
                    case RX:
                        Log.d("TimerRXTX","RX1");
                        postState(PeanutConfig.ChannelState.RX);
                        PeanutConfig.channelState = PeanutConfig.ChannelState.RX;
                        break;
                    case TX:
                        Log.d("TimerRXTX","TX1");
                        postState(PeanutConfig.ChannelState.TX);
                        PeanutConfig.channelState = PeanutConfig.ChannelState.TX;
                        break;
                    case IDLE:
                        rxTime = 0;
                        txTime = 0;
                        Log.d("TimerRXTX","IDLE1");
                        postState(PeanutConfig.ChannelState.IDLE);
                        PeanutConfig.channelState = PeanutConfig.ChannelState.IDLE;
                        break;
                }
                lastState = state;
            }
        }
        catch (Exception e){
            // Catching everything keeps an exception in one tick from ending the timer thread,
            // which would stop all later ticks.
            Log.d("TimerRXTX", "TimerRXTX ERRROR : " + e);
        }
    }

    public static void start(final Handler handler) {

        Log.d("TimerRXTX", "Starting Timer");

        running = true;
        TimerTask scanTask = new TimerTask() {
            public void run() {
                RxTxTimer.tick();
            }
        };

        RxTxTimer.handler = handler;

        timer = new Timer(true);
        timer.scheduleAtFixedRate(scanTask, 0, 20);
    }
}
