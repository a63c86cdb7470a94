/*
 * Displays the agreement layout as fixed content, with no network use or shared state; the back
 * bar finishes the screen and returns to whichever screen started it.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evrivel.lsg.R;

/**
 * The user agreement (text in the user_agreement string).
 */
public class user_Agreement extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
