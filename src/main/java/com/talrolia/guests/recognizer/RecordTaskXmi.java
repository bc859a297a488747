package com.talrolia.guests.recognizer;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;

/**
 * Records audio blocks for the recogniser while the controller is started.
 */
public class RecordTaskXmi extends AsyncTask<Void, Object, Void> {

    public RecordTaskXmi(ControllerXmi controller, BlockingQueue<DataBlock> blockingQueue, Context ctx) {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
