/* Stand-in for Fast Android Networking's upload progress callback (see AndroidNetworking). */
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
