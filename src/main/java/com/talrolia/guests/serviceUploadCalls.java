/*
 * Uploads recorded call audio in the background. onHandleIntent scans the app's external music
 * directory for files whose names end in raw and whose visit id, taken from between call_ and
 * .raw, is accepted. For each such file, uploadCall copies it to a temp file, puts the copy in an
 * S3 bucket under the original file name, then deletes both copies. A static running flag skips a
 * scan while another is marked as in progress.
 */
package com.talrolia.guests;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.talrolia.guests.utils.AwsClients;
import com.talrolia.guests.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class serviceUploadCalls extends IntentService {
    public static boolean running = false;

    public serviceUploadCalls() {
        super("serviceUploadCalls");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!running){
            running = true;
            Log.e("Upload_Call", "Checking files to upload");
            File sd = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            File[] fileList = sd.listFiles();
            for(File file : fileList){
                // For example, call_42.raw yields visit id 42. Files whose visit is not accepted
                // stay on disk for a later scan.
                if(file.isFile() && file.getName().endsWith("raw") && Utils.isVisitAccepted(file.getName().replace("call_","").replace(".raw",""),getApplicationContext())) {
                    Log.e("Upload_Call", file.getAbsolutePath());
                    uploadCall(file.getAbsolutePath(),file.getName());
                }
            }
            running = false;
        }

    }

    public void uploadCall(String path,String item){
        try {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "COGNITO_IDENTITY_POOL_ID",
                    Regions.US_EAST_1
            );
            AmazonS3 s3 = AwsClients.s3(credentialsProvider);

            File call = new File(path);
            File audioCopy = new File(Utils.createAudioTempFile(getApplicationContext()));
            Utils.copyFile(call,audioCopy);

            // Uploads the temp copy, not the original. If putObject throws, neither file is
            // deleted, so the recording is picked up again on the next scan.
            s3.putObject( "example-calls-bucket",item, audioCopy);

            audioCopy.delete();
            call.delete();

            Log.e("Upload_Call", "Deleted" + path);
        }catch(Exception e){
            // Tags the Crashlytics report with the file name before recording the exception.
            FirebaseCrashlytics.getInstance().setCustomKey("call",item);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

}
