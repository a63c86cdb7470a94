/*
 * Activity that only runs the base onCreate, with no layout or views.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.os.Bundle;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
