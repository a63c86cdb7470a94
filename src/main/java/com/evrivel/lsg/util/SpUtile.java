package com.evrivel.lsg.util;

import android.content.Context;

import com.evrivel.lsg.App;

/**
 * SharedPreferences helper.
 */
public class SpUtile {

    /** Clears the preferences file of that name. */
    public static void delesp(String name) {
        // commit is synchronous, so the file is empty when this returns. clear removes every key.
        App.context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
