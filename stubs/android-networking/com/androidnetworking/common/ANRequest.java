/* Stand-in for Fast Android Networking's request and its multipart builder (see AndroidNetworking). */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Request request;
    private final long totalBytes;
    private UploadProgressListener uploadProgressListener;

    ANRequest(Request request, long totalBytes) {
        this.request = request;
        this.totalBytes = totalBytes;
    }

    /**
     * The listener is called once, with totalBytes as both arguments and only after a successful
     * answer; the library reports progress while the upload proceeds.
     */
    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    /** Sends the request on a background thread; the answer or error arrives on the main thread. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = CLIENT.newCall(request).execute()) {
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        deliverError(main, listener, new ANError(body, response.code(), null));
                        return;
                    }
                    final JSONObject json = new JSONObject(body);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadProgressListener != null) {
                                uploadProgressListener.onProgress(totalBytes, totalBytes);
                            }
                            listener.onResponse(json);
                        }
                    });
                } catch (Exception e) {
                    deliverError(main, listener, new ANError(e.getMessage(), 0, e));
                }
            }
        }).start();
    }

    private static void deliverError(Handler main, final JSONObjectRequestListener listener, final ANError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    public static class MultiPartBuilder {
        private final String url;
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private long totalBytes;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            body.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            totalBytes += file.length();
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            body.addFormDataPart(key, value);
            return this;
        }

        /**
         * The tag is ignored here; in the library it lets requests be cancelled by tag.
         */
        public MultiPartBuilder setTag(Object tag) {
            return this;
        }

        /**
         * Priority is ignored here, while the library uses it to order queued requests.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).post(body.build()).build(), totalBytes);
        }
    }
}
