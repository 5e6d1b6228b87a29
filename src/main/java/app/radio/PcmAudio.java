/*
 * Carries voice as 8 kHz mono 16-bit PCM in both directions. Received frames go through enqueue
 * into a bounded queue, and run wakes up, writes them to an AudioTrack and marks RX on RxTxTimer.
 * The capture thread reads 160-sample blocks and scales them by PeanutConfig.micFactor. It packs
 * each block little-endian into 320 bytes and hands it to UdpConnection.sendAudio, after marking
 * TX once. restoreAudio must be called last: it puts back the audio mode and speakerphone state
 * saved in the constructor, joins the capture thread, ends playback and releases the track.
 */
package app.radio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

import peanut.peanut.PeanutConfig;
import peanut.peanut.RxTxTimer;
import peanut.peanut.UdpConnection;

/**
 * Plays queued 320-byte PCM frames on this thread; startRecording captures the microphone on a
 * separate thread.
 */
public class PcmAudio extends Thread {
    /**
     * Set by startRecording and cleared by stopRecording on the caller's thread, and read by the
     * capture loop on each pass; volatile makes the change visible there.
     */
    private volatile boolean recording;
    private AudioTrack track;
    Thread recordThread;
    /**
     * Cleared only by restoreAudio; run checks it once per pass of its outer loop.
     */
    private volatile boolean playing = true;

    /**
     * Static, so a single AudioRecord is shared by every instance; stopRecording stops and
     * releases whichever one is current.
     */
    private static AudioRecord recorder;

    /**
     * Holds up to 6000 frames of 160 samples, which at 8000 Hz is 20 ms each, or 120 s of audio.
     * offer drops a frame when the queue is full instead of blocking.
     */
    private ArrayBlockingQueue<byte[]> pcmQueue = new ArrayBlockingQueue<byte[]>(6000);

    Activity activity;
    private AudioManager audioManager;

    public PcmAudio(Activity context){
        super("PCM-Robin-Process");
        Log.d("PCM","Starting PCM voice ");
        activity=context;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Saved before any change so that restoreAudio can put them back.
        savedMode=audioManager.getMode();
        savedSpeakerphone=audioManager.isSpeakerphoneOn();
        // The 5000-byte stream buffer holds 2500 samples, about 312 ms at 8000 Hz; in MODE_STREAM,
        // write waits while this buffer is full.
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 5000,
                AudioTrack.MODE_STREAM);
        track.setVolume(AudioTrack.getMaxVolume());
    }


    static boolean isRecording(PcmAudio inst) {
        return inst.recording;
    }

    static AudioRecord getRecorder() {
        return recorder;
    }

    static void setRecorder(AudioRecord val) {
        recorder = val;
    }

    private int savedMode;

    /**
     * Static counter: reset to 0 each time run finds the queue empty, and raised above 0 when
     * frames arrive so that the drain loop runs.
     */
    static private int playCount = 0;
    private boolean savedSpeakerphone;

    /**
     * duration is in seconds, one byte per sample, amplitude plus or minus 127. period is computed
     * with integer division before widening: 1000 Hz gives 8, so the pattern repeats every 8
     * samples. A frequency of 0 throws ArithmeticException.
     */
    public static byte[] generateSineWave(int frequency, int duration)
    {
        Log.d("beep","Yo geef beep generateSineWavefreq ");
        int sampleRate = 8000;
        int length = sampleRate * duration ;
        byte[] wave = new byte[length];

        double period  = sampleRate / frequency ; // Частота дискретизации/частоту. Определяет длину периода.

        for (int i = 0; i < length; i++)
        {
            double angle = 2.0 * Math.PI * i / period;
            wave[i] = (byte) (Math.sin(angle) * 127f);

        }

        return wave;
    }

    public static void setVolumePercent(Activity context, int percent) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Rounds half up: with a maximum of 15, 50 percent gives 7.5 + 0.5, which truncates to
            // 8. A result above the maximum is not applied.
            int volume = (int)(((double)percent / 100) * maxVolume + 0.5);
            if (volume <= maxVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                Log.d("audio","Audio max vol : "+AudioTrack.getMaxVolume()+" curvol : "+volume);
            }
        }
    }

    public void enqueue(byte[] data){
        // Synchronizing on this pairs notify with the wait in run, so a frame offered just before
        // run waits is not missed. run re-checks the queue before every wait.
        synchronized (this){
            pcmQueue.offer(data);
            this.notify();
        }
    }

    public void onQueueEmpty(){
    }



    // PCM/LINEAR RECORDING

    public void startRecording() {
        // Set before the thread starts, so the loop condition is already true when the thread
        // reaches it.
        this.recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                Thread.currentThread().setName("Record PCM");
                int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                setRecorder(new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize));
                // If the recorder did not initialize, the thread ends without sending anything.
                if (PcmAudio.getRecorder().getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e("PCM", "Audio Record can't initialize! :: " + PcmAudio.getRecorder().getState());
                    return;
                }
                // A failure here is only logged, and the loop below still starts reading from the
                // recorder.
                try {
                    getRecorder().startRecording();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    Log.d("audio", "error seen 1: " + ex);
                }
                RxTxTimer.markTx();

                while (PcmAudio.isRecording(PcmAudio.this)) {
                    // Fresh arrays each pass: after a short or failed read, the unread samples
                    // stay 0. All 160 are still packed and sent, so a failed read sends a silent
                    // frame.
                    short[] tempbuffer = new short[160];   // Get PCM sample with 160 samples = 320 octets
                    byte[] tempbuffer2 = new byte[320];

                    // Blocks until up to 160 samples, 20 ms, are available; this bounds how long
                    // stopRecording's join waits.
                    int bufferReadResult = PcmAudio.getRecorder().read(tempbuffer, 0, 160);
                    float gain = PeanutConfig.micFactor;
                    if (bufferReadResult > 0) {
                        for (int i = 0; i < bufferReadResult; i++) {
                            // Scales by PeanutConfig.micFactor and clamps to -32768..32767 before
                            // narrowing back to short.
                            tempbuffer[i] = (short) Math.max(Math.min((int) (tempbuffer[i] * gain), 32767), -32768);
                        }
                    }
                    int cnt = 0;
                    for (int i = 0; i < 160; i++) {       // Transfor short buffer to byte buffer 'tempbuffer2'
                        short sample = tempbuffer[i];
                        // Low byte first: the sample 0x1234 becomes the bytes 0x34 then 0x12.
                        tempbuffer2[cnt++] = (byte) ((sample) & 0xff);
                        tempbuffer2[cnt++] = (byte) ((sample >> 8) & 0xff);
                    }

                    UdpConnection.sendAudio(tempbuffer2);   // Send PCM byte buffer
                }
            }
        });
        recordThread.start();
    }

    // END RECORDING

    public void restoreAudio(Context c) {
        AudioManager mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setSpeakerphoneOn(savedSpeakerphone);
        mAudioManager.setMode(savedMode);
        stopRecording();
        // Ends the playback loop at its next check, waking it if it waits for a frame; the track
        // is then released and cleared.
        this.playing=false;
        this.interrupt();
        if (track!=null) {
            track.flush();
            track.release();
            track=null;


        }
    }

    public void stopRecording() {
        // Ends the recording loop and waits for it to finish before the recorder is released.
        this.recording = false;
        if (recordThread != null) {
            recordThread.interrupt();
            try {
                // Blocks the caller until the capture loop sees recording false, which happens
                // after at most one pending read.
                recordThread.join();
            } catch (InterruptedException ex) {
                Log.d("audio", "error seen 3: " + ex);
            }
        }
        // If stop or release throws, the exception is only logged and recorder keeps its old
        // reference.
        if (recorder != null)
            try {
                recorder.stop();
                recorder.release();
                recorder = null;

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("audio", "error seen 2: " + ex);
            }
    }

    @Override
    public void run(){
        Log.d("soundcard","Started sound receive thread");
        // Urgent audio priority helps keep writes to the track ahead of its 312 ms buffer.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        this.setPriority(Thread.MAX_PRIORITY);
        Thread.currentThread().setName("PlayAMBE");

        // If available, play the queued voice
        while (playing) {
            try {
                synchronized (this) {
                    // The loop re-checks after each wake, so a spurious wake-up waits again. The
                    // track is stopped while idle and restarted on the next frame.
                    while (pcmQueue.isEmpty()) {
                        playCount=0;
                        track.stop();
                        wait();
                    }
                }
                if (pcmQueue.size()>0)
                    playCount++;

                // Keeps writing while frames keep arriving, and only returns to the wait once the
                // queue is drained.
                while ((!pcmQueue.isEmpty()) && playCount>0) {
                    if (!pcmQueue.isEmpty()) {
                        try {
                            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                                track.play();
                            // pcmQueue is private and run is the only place that takes from it, so
                            // after the isEmpty check take returns at once.
                            byte[] frame = pcmQueue.take();

                            // Writes exactly 320 bytes, one 160-sample frame of 20 ms; in stream
                            // mode this waits while the track buffer is full.
                            int result = track.write(frame, 0, 320);

                            RxTxTimer.markRx();

                            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                                track.play();
                            if (result < 0) {
                                Log.e("PCM", "AudioTrack.write returned error code " + result);
                            }
                        } catch (NoSuchElementException ex) {
                            Log.d("PCM", "ERROR: No such element error");
                        } catch (InterruptedException e2) {
                            Log.d("PCM", "ERROR: exception E");
                            e2.printStackTrace();
                        } catch (Throwable ex) {
                            Log.d("PCM", "Playback Failed");
                            Log.d("PCM", "rommelde bommel " + ex.getLocalizedMessage());
                            if (pcmQueue != null) {
                                pcmQueue.clear();
                            }
                        }
                    }
                }
            } catch (InterruptedException ex) {
                Log.d("PCM", "ERROR : " + ex.toString());
            }
        }
    }
}
