// Stand-in for the barteksc PDF viewer (PDF renderer): the scroll handle type (the app passes none).
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
