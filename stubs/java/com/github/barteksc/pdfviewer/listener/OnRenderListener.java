// Stand-in for the barteksc PDF viewer (PDF renderer): told when the document is first shown, with the first
// page's size.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {

    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
