/*
 * Hosts the two main tabs in one container. Each tab tap builds a new fragment and swaps it into
 * R.id.content, so a tab's fragment starts fresh every time it is shown.
 */
package com.evrivel.lsg;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.evrivel.lsg.fragment.ActivityFragment;
import com.evrivel.lsg.fragment.UserFragment;

/**
 * 主界面: two tabs, the activity tab (ActivityFragment) and the profile tab (UserFragment).
 */
public class MainApp extends Activity {
    /**
     * Set in onCreate so other code can reach the running screen; it always holds the last
     * instance created.
     */
    public static MainApp instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        findViewById(R.id.tab_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new ActivityFragment());
            }
        });
        findViewById(R.id.tab_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new UserFragment());
            }
        });
        // On a recreate the fragment manager restores the shown fragment itself, and calling show
        // here would replace the restored tab with a new activity tab.
        if (savedInstanceState == null) {
            show(new ActivityFragment());
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
