package com.evrivel.lsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.activity.Task_list_two_Actvity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** What the event tests share: the activity tab, the route opened from it, screens started, a QR picture. */
public abstract class EventTestBase extends ServerTestBase {

    /** The main screen with the activity tab, the phone logged in (null: logged out). */
    protected MainApp tab(String phone) throws Exception {
        // Logging out clears both the flag and the token.
        if (phone == null) {
            App.LOG_SUCCESS = false;
            App.result_tag = "";
        } else {
            logIn(phone);
        }
        return Robolectric.buildActivity(MainApp.class).setup().get();
    }

    /** The paid team's member opens the route from the activity tab, the team under way at that task. */
    protected Task_list_two_Actvity route(int taskIndex) throws Exception {
        // Set before the tab opens, so the first status reply already sees the team under way at
        // taskIndex.
        synchronized (server) {
            server.teamOf(StubServer.PAID_PHONE).taskIndex = taskIndex;
            server.teamOf(StubServer.PAID_PHONE).status = "UNDERWAY";
        }
        MainApp main = tab(StubServer.PAID_PHONE);
        final Button sign = (Button) main.findViewById(R.id.sign);
        waitFor(() -> "继续活动".equals(sign.getText().toString()));
        sign.performClick();
        return next(main);
    }

    /** Clicks a point's button, once the route lists its three points, and returns what it starts. */
    protected static Intent go(Task_list_two_Actvity route, int row) throws Exception {
        final LinearLayout rows = (LinearLayout) route.findViewById(R.id.main1);
        // The route is filled from a later reply. Its rows exist only once all three points have
        // arrived.
        waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(row).findViewById(R.id.qd).performClick();
        return started(route);
    }

    /** Waits until a screen has been started and returns its intent. */
    protected static Intent started(final Activity from) throws Exception {
        // peek does not take the intent, so get below still finds it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    protected static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A camera picture: the QR code of the text, or a blank one for null. */
    protected static Bitmap picture(String text) throws Exception {
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // A null text leaves m null, and the loop below never runs, giving a blank white picture.
        BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int x = 0; m != null && x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // A true bit is a dark module, drawn black. Encoding at 240x240 fills the whole
                // bitmap.
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
