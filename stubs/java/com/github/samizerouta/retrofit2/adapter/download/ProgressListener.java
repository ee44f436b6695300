// Stand-in for the samizerouta Retrofit download adapter: told, on the main thread, of each chunk written to the
// file (its size, the bytes done so far, the body's length or -1 when unknown).
package com.github.samizerouta.retrofit2.adapter.download;

public interface ProgressListener {

    void onProgress(Download download, long bytesWritten, long bytesDone, long contentLength);
}
