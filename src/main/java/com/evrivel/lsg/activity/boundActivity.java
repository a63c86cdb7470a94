/*
 * Shows the WeChat binding screen and, two seconds after it opens, tries an automatic login by
 * posting the openid saved in the "user" preferences to the server's wxlogin endpoint. While that
 * request runs, a non-cancelable animated dialog covers the screen. A reply whose message equals
 * the success text stores the returned result and moves to MainApp; any failure just dismisses the
 * dialog so the user can pick a link. The two links open the bind and register screens, and the
 * back button or back key clears App.LOG_SUCCESS and leaves.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

//微信绑定页面

public class boundActivity extends Activity {
    /**
     * Created in initView and shown in onCreate; dismissed by the login callbacks and again in
     * onDestroy.
     */
    MyDialog waitDialog;
    private OkHttpClient mOkHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_login);
        // One client per activity; every request made here goes through loginWithOpenid.
        mOkHttpClient = new OkHttpClient();
        // initView has to run before waitDialog.show() below, because it is what assigns
        // waitDialog.
        initView();
        final LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving clears App.LOG_SUCCESS and opens MainApp explicitly before finishing,
                // instead of only closing this screen.
                App.LOG_SUCCESS=false;
                Intent intent = new Intent(
                        boundActivity.this,
                        MainApp.class);
                startActivity(intent);
                finish();
            }
        });
        //登录动画
        waitDialog.show();
        //两秒钟后用保存的openid访问服务器
        Handler handler = new Handler();
        // The request is not even queued until the delay passes, so the dialog is always visible
        // for at least two seconds.
        handler.postDelayed(new Runnable() {
            public void run() {
                SharedPreferences preferences = boundActivity.this.getSharedPreferences("user", boundActivity.MODE_PRIVATE);
                // If no openid was ever saved, the literal "openidNull" is sent as wxuuid, and the
                // server's reply decides the outcome like any other.
                String openid = preferences.getString("openid", "openidNull");
                // The Runnable is posted on the main thread, but loginWithOpenid only queues the call;
                // the reply arrives on an OkHttp worker thread.
                loginWithOpenid(openid);


            }
        }, 2000);

        TextView bindLink = (TextView) findViewById(R.id.bound_id);

        // Both links start another activity without finishing this one, so this screen stays on
        // the back stack.
        bindLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Intent1 = new Intent(
                        boundActivity.this,
                        Bound_weixin_Activity.class);
                startActivity(Intent1);
            }
        });


        TextView registerLink = (TextView) findViewById(R.id.bound_register_id);

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Intent1 = new Intent(
                        boundActivity.this,
                        Bound_weinxin_register_Activity.class);
                startActivity(Intent1);
            }
        });

    }


    private void initView() {
        // Inflates the progress layout, starts the dialog animation on its image with a linear
        // interpolator so it runs at a constant rate, and wraps the view in MyDialog.
        View inflate = View.inflate(this, R.layout.dialog_progress_bar, null);
        ImageView infoOperatingIV = (ImageView) inflate.findViewById(R.id.infoOperating);
        waitDialog = new MyDialog(this, 0, 0, inflate, R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation();
        infoOperatingIV.startAnimation(operatingAnim);
        waitDialog.setCancelable(false);//设置不可以取消
    }

    //自动登录发送请求
    private void loginWithOpenid(final String openid) {
        // The form has the single field wxuuid, and the captured openid is also appended to the
        // failure log line.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("wxuuid", openid);
        String url = App.URL + "/wxlogin.do";
        final Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        // enqueue runs the callbacks off the main thread. On failure the wait dialog is dismissed
        // so the user can bind or register instead.
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------" + openid);
                waitDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String string = response.body().string();
                    Gson gson = new Gson();
                    final OnResponse OnResponse = gson.fromJson(string, OnResponse.class);
                    TLog.log(OnResponse.getMessage() + "-----------------onResponse------------------");
                    // Success is decided by comparing the server's message text exactly. A null
                    // message throws here and is caught below.
                    if (OnResponse.getMessage().equals("登录成功")) {
                        // On success the result is written twice: as result_tag in "user", and
                        // under App.LOG_key in the preferences file of that same name.
                        // App.result_tag keeps it in memory; commit writes synchronously, so both
                        // are stored before MainApp starts.
                        SharedPreferences preferences = App.context.getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences preferences2 = App.context.getSharedPreferences(App.LOG_key, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        SharedPreferences.Editor editor2 = preferences2.edit();
                        editor.remove("result_tag");
                        editor.putString("result_tag", OnResponse.getResult());
                        editor2.putString(App.LOG_key, OnResponse.getResult());
                        editor.commit();
                        editor2.commit();
                        App.result_tag = OnResponse.getResult();
                        // finish comes before startActivity, but the intent still uses this
                        // activity as its context.
                        finish();
                        Intent intent = new Intent(
                                boundActivity.this,
                                MainApp.class);
                        startActivity(intent);
                    } else {
                        waitDialog.dismiss(); // 当登录不成功隐藏dialog

                    }
                } catch (Exception e) {
                    // An error page, an empty body or a reply without a message.
                    waitDialog.dismiss();
                }
            }
        });
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press (repeat count 0) is handled; false is returned in
        // every case, so the key is reported as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            App.LOG_SUCCESS=false;
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from staying attached to a finished activity,
        // for example when the success path calls finish while the dialog is still showing.
        waitDialog.dismiss();
    }

}
