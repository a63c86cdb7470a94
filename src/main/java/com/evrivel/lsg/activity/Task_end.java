/*
 * Displays the fixed end-of-tasks layout; its back bar only finishes the screen, returning to
 * whichever screen opened it.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evrivel.lsg.R;

/**
 * Shown when the team has no task left.
 */
public class Task_end extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_end_over);
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
