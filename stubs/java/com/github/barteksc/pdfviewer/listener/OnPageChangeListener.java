// Stand-in for the barteksc PDF viewer (PDF renderer): told the current page (from 0) and the page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
