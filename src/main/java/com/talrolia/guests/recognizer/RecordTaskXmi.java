package com.talrolia.guests.recognizer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Environment;

import com.talrolia.guests.utils.SettingsData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * Records audio blocks for the recogniser while the controller is started, from the controller's
 * audio source. The call's audio is also kept, as raw 16-bit PCM, in call_<visit id>.raw (the
 * selected visit) among the app's music files, where serviceUploadCalls looks for it.
 */
public class RecordTaskXmi extends AsyncTask<Void, Object, Void> {

    static final int SAMPLE_RATE = 8000;
    /** 64 ms a block. */
    static final int BLOCK_SIZE = 512;

    private final ControllerXmi controller;
    private final BlockingQueue<DataBlock> blockingQueue;
    private final Context ctx;

    public RecordTaskXmi(ControllerXmi controller, BlockingQueue<DataBlock> blockingQueue, Context ctx) {
        this.controller = controller;
        this.blockingQueue = blockingQueue;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // At least one block in bytes (512 samples of 2 bytes). A negative error code from
        // getMinBufferSize also leaves 1024.
        int bufferSize = Math.max(BLOCK_SIZE * 2,
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(controller.getAudioSource(), SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        File call = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                "call_" + SettingsData.AUT_SELECTED.getStringValue(ctx) + ".raw");
        short[] buffer = new short[BLOCK_SIZE];
        // Opened for appending, so runs for the same selected visit add to one file.
        try (OutputStream out = new FileOutputStream(call, true)) {
            audioRecord.startRecording();
            while (controller.isStarted() && !isCancelled()) {
                int read = audioRecord.read(buffer, 0, BLOCK_SIZE);
                if (read > 0) {
                    // Little-endian, 2 bytes a sample, and only the samples this read filled.
                    ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.asShortBuffer().put(buffer, 0, read);
                    out.write(bytes.array());
                    // put() waits while the queue is full. The block holds its own copy, so the
                    // next read does not change it.
                    blockingQueue.put(new DataBlock(buffer, read, SAMPLE_RATE));
                }
            }
        } catch (Exception e) {
            // cancel(true) interrupts put(); a recorder that can't start ends here too.
            e.printStackTrace();
        } finally {
            // stop() only applies after recording started. release() runs in every case to free
            // the recorder.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        return null;
    }
}
