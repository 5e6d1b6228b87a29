/*
 * Counts down the transmit limit PeanutConfig.timeoutSeconds once a second and reports it through
 * a handler. start stores the handler, resets elapsed and schedules tick every 1000 ms on a daemon
 * timer. Each tick calls update, which posts the remaining time as mm:ss. Once the limit is
 * reached, update cancels the timer and posts that counting has stopped; stop ends the count
 * early.
 */
package peanut.peanut;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CountdownTimer {

    public static volatile boolean running = false;

    static Timer timer;
    static long elapsed;
    private static Handler handler;

    /**
     * Called once per second by the timer.
     */
    static void tick() {

        update();
    }

    static void postRunning(Boolean running) {

        // Message code 1 carries the running flag as a Boolean object.
        handler.obtainMessage(1, 3, -1, running).sendToTarget();
    }

    static void postDisplay(String time, long left) {

        // Message code 2 carries the text, with the seconds left in arg1; an empty text with 0
        // clears the display.
        handler.obtainMessage(2, (int) left, -1, time).sendToTarget();
    }

    /**
     * Counts down the remaining time and stops the timer when it has run out.
     */
    private static void update() {

        if (elapsed < PeanutConfig.timeoutSeconds) {
            elapsed = elapsed + 1;

            running = true;
            // Example: with the default 180 seconds, the first tick makes elapsed 1, so 179
            // seconds remain and the display shows "02:59".
            int[] data = splitTime(PeanutConfig.timeoutSeconds - elapsed);
            String time = String.format("%02d:%02d", data[1], data[2]);

            postDisplay(time, PeanutConfig.timeoutSeconds - elapsed);

            Log.d("timer", "Time : " + time + " Time left : " + elapsed);

        } else if (PeanutConfig.channelState != PeanutConfig.ChannelState.IDLE) {
            if (timer != null)
                timer.cancel();
            running = false;
            postRunning(false);

            Log.d("timer", "Time : verlopen");
            timer = null;
            postDisplay("", 0);
        } else {
            if (timer != null)
                timer.cancel();
            running = false;
            postRunning(false);
            Log.d("timer", "Time : verlopen");
            timer = null;
            postDisplay("", 0);
        }


    }

    /**
     * Splits seconds into hours, minutes and seconds; for example, 3725 gives 1, 2 and 5. Taking
     * seconds % 60 directly matches the remainder of the hour because 3600 is a multiple of 60.
     */
    public static int[] splitTime(long seconds) {

        int[] data = new int[3];
        int minutes;
        int hours;
        int secs;

        hours = (int) (seconds / 3600);

        long remainder = seconds % 3600;

        minutes = (int) (remainder / 60);

        remainder = seconds % 60;

        secs = (int) remainder;

        data[0] = hours;
        data[1] = minutes;
        data[2] = secs;

        return data;
    }

    public static void start(final Handler handler) {

        TimerTask task = new TimerTask() {
            public void run() {
                CountdownTimer.tick();
            }
        };

        CountdownTimer.handler = handler;
        elapsed = 0;

        timer = new Timer(true);
        // A delay of 0 makes the first tick run at once, so the display updates right after start.
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    public static void stop() {
        if (timer != null) {
            // Posts only when a timer was running, so repeated calls to stop post nothing more.
            timer.cancel();
            timer = null;
            postDisplay("", 0);
            postRunning(false);
        }
    }
}
