package com.evrivel.lsg.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog in the given style that shows the given view. A width or height of 0 leaves the
 * window size to the style and the view. Dialog.dismiss() already posts to the main thread when
 * called from another one.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        // Negative sizes such as MATCH_PARENT and WRAP_CONTENT are skipped as well, so neither can
        // be set through this constructor.
        if (width > 0 && height > 0) {
            getWindow().setLayout(width, height);
        }
    }
}
