/*
 * Bound Android service that captures the microphone at 8 kHz in 16-bit PCM and reports a decibel
 * level about every 50 ms to a registered listener. onCreate opens the recorder and posts a
 * runnable that reads one buffer, computes the level and reposts itself on the handler. stopRecord
 * cancels that runnable and releases the recorder, and both onUnbind and onDestroy call it.
 * Clients get the instance through RecordBinder to set the listener.
 */
package com.qh.tools;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class RecordService extends Service {

    /**
     * Static, so it holds across service instances; when it is true, onCreate returns before
     * creating a recorder or posting the sampling task.
     */
    public static boolean running = false;

    /**
     * Computed once for the same rate, channel and encoding that onCreate passes to AudioRecord,
     * and used both as the recorder's buffer size and as the length of each read.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    private static int defaultInterval = 1000;

    AudioRecord recorder = null;

    private short[] samples;

    public final Handler handler = new Handler();

    private Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            sampleAmplitude();
        }
    };
    private int intervalMs = 50;

    public double amplitude = 0.0;

    private int pendingCount = 0;

    private AmplitudeListener listener = null;

    public interface AmplitudeListener {
        void onAmplitude(double amplitude);
    }

    private void sampleAmplitude() {
        //在这里获取音量

        if (recorder != null) {
            if (samples != null) {
                samples = null;
            }
            samples = new short[bufferSize];
            int n = recorder.read(samples, 0, bufferSize);
            long sum = 0;
            for (int i = 0; i < samples.length; ++i) {
                // Worked example: if every sample is 100, the mean square is 10000 and 10 *
                // log10(10000) gives 40 dB.
                sum += samples[i] * samples[i];
            }
            double meanSquare = sum / (double) n;
            double db = 10 * Math.log10(meanSquare);

            if (listener != null) {
                listener.onAmplitude(db);
                // amplitude is only updated while a listener is set.
                this.amplitude = db;
            }

            // The task reposts itself only while recorder is non-null, so nulling it in stopRecord
            // or after a failed start also ends the loop.
            handler.postDelayed(sampleTask, intervalMs);
        }
    }


    public void setListener(AmplitudeListener listener) {
        this.listener = listener;
    }

    public void stopRecord() {

        // Removing pending callbacks first keeps a queued sample from reading a released recorder.
        handler.removeCallbacks(sampleTask);
        if (recorder == null) return;
        try{
            recorder.stop();
            recorder.release();
            recorder = null;
            Log.e("--", "-stopRecord-");
        }catch (IllegalStateException ex){

        }


    }


    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("--", "-onBind-");
        return new RecordBinder();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("--", "-onUnbind-");
        stopRecord();
        return super.onUnbind(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // 如果已有录音机，则复用，只有当录音机被释放后，才重新创建
        Log.e("--", "-onCreate-");
        if (running) return;
        running = true;
        if (recorder == null) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        }
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            Log.e("ep", "IllegalStateException");
            // After a failed start the recorder is nulled, so the task posted below runs once and
            // does not repost.
            recorder.release();
            recorder = null;
        }
        // 开始录音
        handler.post(sampleTask);
    }

    @Override
    public void onDestroy() {
        Log.e("--", "-ServiceonDestroy-");
        stopRecord();
        // Clearing the flag lets the next onCreate build and start a new recorder.
        running = false;
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
