/*
 * Covers MainApp's profile tab and the Set_Data_Activity screen against the stub server.
 * profileTab opens the tab and waits for the nickname from the server; text reads a TextView by
 * id; wheel taps an item of a WheelView in the latest dialog and confirms it. The tests upload a
 * picked picture and compare it with the file the server stored. They show the logged-out layout
 * when the profile reply lacks a result or no one is logged in, and keep the app running when the
 * tab is left mid-load. They also save edited personal data, mapping picker choices to server
 * codes, and reject malformed ID numbers before any request.
 */
package com.evrivel.lsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivel.lsg.activity.LoginActivity;
import com.evrivel.lsg.activity.RegisterActivity;
import com.evrivel.lsg.activity.Set_Data_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/** The profile tab and the personal data screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestBase {

    /** MainApp on the profile tab, once the profile has come from the server. */
    private MainApp profileTab() throws Exception {
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        // The profile arrives asynchronously, so the tab is only ready once the name view shows
        // the server's nickname.
        waitFor(() -> "小明".equals(((TextView) main.findViewById(R.id.name)).getText().toString()));
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps item i of the WheelView id in the dialog shown last, then its 确定 (t2). */
    private static void wheel(int id, int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup wv = (ViewGroup) d.findViewById(id);
        ((ViewGroup) wv.getChildAt(0)).getChildAt(1 + i).performClick();
        // The choice only takes effect when the dialog's t2 button is clicked.
        d.findViewById(R.id.t2).performClick();
    }

    @Test
    public void aPickedPictureIsUploadedAsTheHeadImage() throws Exception {
        logIn(StubServer.PAID_PHONE);
        MainApp main = profileTab();
        File picked = new File(main.getFilesDir(), "picked.jpg");
        // A 960 × 960 JPEG is written to app storage so the pick result can point at a real file.
        Bitmap bmp = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        main.findViewById(R.id.iv).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is delivered with a file Uri, as the activity's result handler receives
        // it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the avatar shows the picture, still drawable and decoded at half size
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv)).getDrawable()).getBitmap();
        assertFalse(shown.isRecycled());
        // The shown bitmap is 480 wide, half of the 960 written.
        assertEquals(480, shown.getWidth());
        // The upload runs after the pick returns, so the test waits until the account records a
        // head image URL.
        waitFor(() -> server.accounts.get(StubServer.PAID_PHONE).headImgUrl != null);

        byte[] held = server.files.get(server.accounts.get(StubServer.PAID_PHONE).headImgUrl);
        // The server must hold exactly the bytes of the app's own App.ImageFile, not those of the
        // picked file.
        assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), App.ImageFile).toPath()), held);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded data is a JPEG.
        assertEquals((byte) 0xFF, held[0]);
        assertEquals((byte) 0xD8, held[1]);
    }

    @Test
    public void aProfileReplyWithoutResultShowsTheTabLoggedOut() throws Exception {
        logIn(StubServer.PAID_PHONE);
        // The profile endpoint answers OK but without a result field.
        server.replies.put("/getUser.do", "{\"status\":\"OK\"}");
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        waitFor(() -> main.findViewById(R.id.dl).getVisibility() == View.VISIBLE);
        // With no profile the avatar is hidden and the login button shows, even though a login has
        // happened.
        assertEquals(View.GONE, main.findViewById(R.id.iv).getVisibility());
    }

    @Test
    public void leavingTheTabWhileTheProfileLoadsLeavesTheAppRunning() throws Exception {
        logIn(StubServer.PAID_PHONE);
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        // the tab is left at once and opened again; the first one's answers come after it is gone
        main.findViewById(R.id.tab_user).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tab_activity).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tab_user).performClick();
        // Only the reopened tab has to end up showing both the nickname and the credits.
        waitFor(() -> "小明".equals(text(main, R.id.name)) && "0".equals(text(main, R.id.credits)));
    }

    @Test
    public void loggedOutTheTabOffersLoginAndRegisterAndAsksToLogIn() throws Exception {
        MainApp main = Robolectric.buildActivity(MainApp.class).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dl).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.register2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv).getVisibility());

        main.findViewById(R.id.personal_data).performClick();
        // Both entries refuse without a login, each with its own toast text.
        assertEquals("请登录！", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.my_activity).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.dl).performClick();
        // The login and register buttons each start their screen; getNextStartedActivity consumes
        // the intents in order.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.register2).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personalDataIsFilledFromTheServerPickedAndSaved() throws Exception {
        logIn(StubServer.PAID_PHONE);
        MainApp main = profileTab();
        main.findViewById(R.id.personal_data).performClick();
        // next(main) returns the personal data screen that the click started, already filled from
        // the server.
        Set_Data_Activity set = next(main);
        assertEquals(StubServer.PAID_PHONE, text(set, R.id.userAccount));
        assertEquals("小明", text(set, R.id.nickname));
        assertEquals("1990-01-01", text(set, R.id.birthdateStr));
        assertEquals("中国大陆身份证", text(set, R.id.cardTypeStr));
        assertEquals("M", text(set, R.id.clothesSize));

        set.findViewById(R.id.bi).performClick();
        // The date dialog's content holds a layout whose child 0 is the DatePicker and child 1
        // confirms it.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        ((DatePicker) picker.getChildAt(0)).updateDate(1995, 4, 6);
        picker.getChildAt(1).performClick();
        set.findViewById(R.id.id_sf).performClick();
        // Item 3 of the card-type wheel is stored as code ID_FZ, and item 3 of the size wheel as
        // XL.
        wheel(R.id.wheel_view_wv3, 3);
        set.findViewById(R.id.size).performClick();
        wheel(R.id.wheel_view_wv2, 3);
        ((EditText) set.findViewById(R.id.nickname)).setText("明明");
        ((EditText) set.findViewById(R.id.cardNumbe)).setText("11010519491231002X");
        set.findViewById(R.id.send).performClick();
        // The screen finishes after a successful save, so finishing marks the end of the request.
        waitFor(set::isFinishing);

        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        StubServer.Account a = server.accounts.get(StubServer.PAID_PHONE);
        assertEquals("明明", a.nickname);
        assertEquals("1995-5-6", a.birthdateStr);
        assertEquals("ID_FZ", a.cardType);
        assertEquals("XL", a.clothesSize);
        assertEquals("11010519491231002X", a.cardNumber);
    }

    @Test
    public void anIdNumberMustBe18DigitsOrEndInX() throws Exception {
        logIn(StubServer.PAID_PHONE);
        Set_Data_Activity set = Robolectric.buildActivity(Set_Data_Activity.class).setup().get();
        ((EditText) set.findViewById(R.id.username)).setText("小明");
        ((EditText) set.findViewById(R.id.nickname)).setText("小明");
        // The cases are empty, 17 characters, 19 characters, a letter inside, a final Y instead of
        // X, and an X at the front.
        for (String bad : new String[] {"", "11010519491231002", "1101051949123100211",
                "1101051949A231002X", "11010519491231002Y", "X10105194912310021"}) {
            ShadowToast.reset();
            ((EditText) set.findViewById(R.id.cardNumbe)).setText(bad);
            set.findViewById(R.id.send).performClick();
            // The bad value is the assertion message, so a failure names the case.
            assertEquals(bad, "身份证号码不正确", ShadowToast.getTextOfLatestToast());
        }
        // Running the looper first lets anything a click posted finish before the test checks that
        // the screen stayed open and no card number reached the server.
        idle();
        assertTrue(!set.isFinishing());
        assertNull(server.accounts.get(StubServer.PAID_PHONE).cardNumber);
    }
}
