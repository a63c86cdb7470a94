/*
 * Checks MainApp's logged-out start with no login: once the main looper has run, the activity is
 * MainApp.instance and shows the sign button, and the profile tab shows the R.id.dl button visible
 * with its login label.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void startsLoggedOutWithTheSignButtonAndTheLoginEntry() {
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        // Work posted during setup only runs when the main looper idles, so it must run before the
        // static instance is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main, MainApp.instance);
        assertNotNull(main.findViewById(R.id.sign));

        main.findViewById(R.id.tab_user).performClick();
        // The tab switch also needs the looper run before R.id.dl exists in the hierarchy.
        shadowOf(Looper.getMainLooper()).idle();
        Button login = (Button) main.findViewById(R.id.dl);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("登录", login.getText().toString());
    }
}
