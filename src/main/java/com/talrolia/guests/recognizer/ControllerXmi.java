/*
 * Runs a recording task and a recognizer task that share a new DataBlock queue on each start. The
 * recognizer loops while isStarted is true. Keys come back through keyReady and reach the activity
 * only when they change.
 */
package com.talrolia.guests.recognizer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrolia.guests.utils.RecognizerActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * controlador de las tareas que registran el audio allgrabar y procesan esas se√±ales
 */
public class ControllerXmi {

    BlockingQueue<DataBlock> blockingQueue;
    private RecordTaskXmi recordTask;
    private RecognizerTaskXmi recognizerTask;

    private RecognizerActivity activity;

    private boolean started;
    private Character lastValue;
    Context ctx;

    public ControllerXmi(RecognizerActivity activity, Context ctx) {
        this.activity = activity;
        this.ctx = ctx;
    }

    public void start() {
        Log.e("Change","Change State Start");
        // Resets the change filter so the first non-blank key after a restart is always forwarded.
        lastValue = ' ';

        blockingQueue = new LinkedBlockingQueue<>();
        blockingQueue = new LinkedBlockingQueue<>();
        recordTask = new RecordTaskXmi(this, blockingQueue,ctx);
        recognizerTask = new RecognizerTaskXmi(this, blockingQueue);
        started = true;
        // Both tasks go on the thread pool because the recognizer loop does not return while
        // started, so a serial executor would never run the recording task.
        recognizerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void stop() {
        try {
            Log.e("Change","Change State Stop");
            // Cleared before cancelling, because an interrupted take is caught inside the loop,
            // which then stops only on this flag.
            started = false;
            recognizerTask.cancel(true);
            recordTask.cancel(true);
        } catch (Exception e) {
        }
    }

    public boolean isStarted() {
        return started;
    }

    public int getAudioSource() {
        return activity.getAudioSource();
    }

    public void spectrumReady(Spectrum spectrum) {
    }

    // Only forwards a key when it is not blank and differs from the previous one
    public void keyReady(char key) {
        if (key != ' '   && lastValue != key)  {
            activity.recognizedkey(key);
        }
        // Stored even for blanks, so A, blank, A forwards A twice.
        lastValue = key;
    }

}
