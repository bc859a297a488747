/*
 * Background loop that takes queued audio blocks and turns each into a normalized spectrum and a
 * key. It smooths the key with one Recognizer per task, then posts both to the UI thread.
 */
package com.talrolia.guests.recognizer;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;

/**
 *
 * tarea que calcula el espectro, funcion recurrente, comprueba la palabra
 * 
 */
public class RecognizerTaskXmi extends AsyncTask<Void, Object, Void> {

	private ControllerXmi	controller;
	private BlockingQueue<DataBlock>  blockingQueue;
	private	 Recognizer  recognizer;


	public RecognizerTaskXmi(ControllerXmi controller,BlockingQueue<DataBlock> blockingQueue)  {
		this.controller = controller;
		this.blockingQueue =blockingQueue;

		recognizer = new Recognizer();


	}

	@Override
	protected Void doInBackground(Void... arg0) {


		while (controller.isStarted()) {


			try {

				// Blocks until a block is queued; an interrupt from cancel lands in the catch,
				// then isStarted is rechecked.
				DataBlock data = blockingQueue.take();

				Spectrum espectro= data.FFT();
				espectro.normalize();

				StatelessRecognizer sr = new StatelessRecognizer(espectro);

				publishProgress(espectro,recognizer.getRecognizedKey(sr.getRecognizedKey()));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;

	}

	@Override
	protected void onProgressUpdate(Object... args) {

		// Runs on the UI thread; argument order matches publishProgress, and the key arrives boxed
		// as Character.
		Spectrum spectrum =(Spectrum)args[0];
		controller.spectrumReady(spectrum);

		Character c =(Character)args[1];
		controller.keyReady(c);
	}

}
