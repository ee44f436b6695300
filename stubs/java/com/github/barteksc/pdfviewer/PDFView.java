// Stand-in for the barteksc PDF viewer (PDF renderer): a plain RelativeLayout that draws no pages. load() opens
// the file or asset with Apache PDFBox to read its page count and first page size, then calls the listeners on the
// main thread (loadComplete, onPageChanged, onInitiallyRendered), or onError when the document can't be opened.
// The swipe direction is kept (isSwipeVertical); double tap, antialiasing, annotation and quality options are taken
// and have no effect.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends RelativeLayout {

    private int mPageCount;
    private int mCurrentPage;
    private boolean mSwipeVertical = true;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public void useBestQuality(boolean bestQuality) {
    }

    public void fitToWidth() {
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public boolean isSwipeVertical() {
        return mSwipeVertical;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    public class Configurator {
        private final File mFile;
        private final String mAsset;
        private int mDefaultPage;
        private OnErrorListener mOnError;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;
        private OnRenderListener mOnRender;

        private Configurator(File file, String asset) {
            mFile = file;
            mAsset = asset;
        }

        /**
         * The flag is ignored, so swiping can't be turned off here, unlike the library, where
         * enableSwipe(false) disables it.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            mSwipeVertical = !horizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        /**
         * The handle is ignored and no scroll handle view is added, unlike the library.
         */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            mOnError = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mOnLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChange = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            mOnRender = listener;
            return this;
        }

        /**
         * Unlike the library, which decodes the document in the background, this stub opens it
         * with PDFBox on the calling thread; only the listener calls are posted to the main
         * thread.
         */
        public void load() {
            final int pages;
            final PDRectangle size;
            final Handler main = new Handler(Looper.getMainLooper());
            try (PDDocument document = open()) {
                pages = document.getNumberOfPages();
                size = pages > 0 ? document.getPage(0).getMediaBox() : new PDRectangle(0, 0);
            } catch (final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnError != null) {
                            mOnError.onError(e);
                        }
                    }
                });
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    mPageCount = pages;
                    mCurrentPage = Math.max(0, Math.min(mDefaultPage, pages - 1));
                    if (mOnLoad != null) {
                        mOnLoad.loadComplete(pages);
                    }
                    if (mOnPageChange != null) {
                        mOnPageChange.onPageChanged(mCurrentPage, pages);
                    }
                    if (mOnRender != null) {
                        mOnRender.onInitiallyRendered(pages, size.getWidth(), size.getHeight());
                    }
                }
            });
        }

        private PDDocument open() throws IOException {
            if (mFile != null) {
                return PDDocument.load(mFile);
            }
            try (InputStream in = getContext().getAssets().open(mAsset)) {
                return PDDocument.load(in);
            }
        }
    }
}
