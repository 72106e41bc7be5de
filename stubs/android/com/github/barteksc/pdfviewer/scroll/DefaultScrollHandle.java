// Stand-in for the scroll handle of barteksc's android-pdf-viewer, which renders PDFs through a
// native library and is not served to this build.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
