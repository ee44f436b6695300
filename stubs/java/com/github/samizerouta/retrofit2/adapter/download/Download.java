// Stand-in for the samizerouta Retrofit download adapter: Builder.enqueue runs the Retrofit call, writes a
// successful body to the target file while reporting progress, then calls the Callback on the main thread:
// onResponse with the response (also for an HTTP error, whose body is not written), onFailure for a network or
// file error (a partly written file is removed).
package com.github.samizerouta.retrofit2.adapter.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class Download {

    private Download() {
    }

    public static final class Builder {
        private final Call<ResponseBody> mCall;
        private ProgressListener mProgress;
        private File mFile;

        Builder(Call<ResponseBody> call) {
            mCall = call;
        }

        public Builder progress(ProgressListener listener) {
            mProgress = listener;
            return this;
        }

        public Builder to(File file) {
            mFile = file;
            return this;
        }

        public Download enqueue(final Callback<ResponseBody> callback) {
            final Download download = new Download();
            final Handler main = new Handler(Looper.getMainLooper());
            mCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            write(download, response.body(), main);
                        } catch (final IOException e) {
                            mFile.delete();
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(call, e);
                                }
                            });
                            return;
                        }
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(call, response);
                        }
                    });
                }

                @Override
                public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(call, t);
                        }
                    });
                }
            });
            return download;
        }

        private void write(final Download download, ResponseBody body, Handler main) throws IOException {
            final long length = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(mFile)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (mProgress != null) {
                        final long written = read;
                        final long bytesDone = done;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.onProgress(download, written, bytesDone, length);
                            }
                        });
                    }
                }
            } finally {
                body.close();
            }
        }
    }
}
