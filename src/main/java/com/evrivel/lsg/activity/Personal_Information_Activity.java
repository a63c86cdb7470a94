/*
 * Activity with no content of its own; it overrides only the onCreate variant that takes a
 * PersistableBundle, and that override just calls super.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

public class Personal_Information_Activity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
