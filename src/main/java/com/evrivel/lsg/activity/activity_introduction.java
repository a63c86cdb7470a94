package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.R;

/**
 * A point's introduction (extra "explain"). The task list closed itself to open this screen, so
 * the back bar opens it again.
 */
public class activity_introduction extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        TextView explain = (TextView) findViewById(R.id.explain);
        // With no "explain" extra the text view is left empty.
        explain.setText(getIntent().getStringExtra("explain"));
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is started again and this screen finished, so only one of the two stays
                // on the stack.
                Intent intent = new Intent(activity_introduction.this, Task_list_two_Actvity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
