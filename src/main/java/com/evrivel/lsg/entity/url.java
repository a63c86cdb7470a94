/*
 * Holds one android Uri given to the constructor; no setter replaces it.
 */
package com.evrivel.lsg.entity;

import android.net.Uri;

public class url {
    private Uri mMsg;

    public url(Uri msg) {
        mMsg = msg;
    }

    public Uri getMsg() {
        return mMsg;
    }
}
