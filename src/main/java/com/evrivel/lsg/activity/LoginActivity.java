/*
 * Validates a phone number and password, posts them as a form to the login endpoint with OkHttp,
 * and on a success reply stores the returned result in two SharedPreferences files and in
 * App.result_tag before opening MainApp. Replies arrive on an OkHttp worker thread, and every
 * failure becomes a message code sent to handler, which dismisses the loading dialog and shows a
 * toast on the main thread. A second path starts login through the IWXAPI with an auth request.
 * App.LOG_SUCCESS is checked before either path starts, so a session already marked as logged in
 * gets a toast instead of a request.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.FirstEvent;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.util.SpUtile;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {
    static Map<String, String> headers = new HashMap<>();
    static Map<String, String> params = new HashMap<>();
    EditText phoneInput, passwordInput;
    private Button log;
    private TextView register, forget_pw;
    private IWXAPI api;
    /**
     * Set to false when a FirstEvent arrives and back to true in onDestroy.
     */
    private Boolean back = true;
    /**
     * Built in initView, which onCreate runs before any listener that shows it. It is shown when a
     * request starts and dismissed by handler, the success branch, onRestart and onDestroy.
     */
    MyDialog loadingDialog;
    OkHttpClient mOkHttpClient;
    /**
     * Created during construction on the main thread, so handleMessage runs there. Code 1 comes
     * from a FAILED reply. Code 2 comes from a transport failure, an unparseable reply, SYS_ERROR
     * or an unknown message. Code 10 comes from the wrong-credentials message. Each code dismisses
     * the dialog before its toast, and codes 1 and 10 show the same text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                loadingDialog.dismiss();
                TLog.log("进来了");
                Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 10) {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name, but only while
     * this activity is registered between onCreate and onDestroy.
     */
    public void onEventMainThread(FirstEvent event) {
        String msg = "onEventMainThread收到了消息：" + event.getMsg();
        Log.d("harvic", msg);
        back = false;
        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Dismisses the loading dialog if it is still showing when the activity comes back.
        loadingDialog.dismiss();
        SharedPreferences more = getSharedPreferences("user", Activity.MODE_PRIVATE);
        String stat = more.getString("openid", "name");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Must run before initListener, whose click handlers call loadingDialog.show().
        initView();
        mOkHttpClient = new OkHttpClient();
        //获取微信的IWXAPI对象

        api = WXAPIFactory.createWXAPI(this, App.AppID, true);
        // The app id must be registered before wx() calls sendReq.
        api.registerApp(App.AppID);
        phoneInput = (EditText) findViewById(R.id.e1);
        passwordInput = (EditText) findViewById(R.id.e2);

        // Clicking either field clears it through onClick below.
        phoneInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);

        register = (TextView) findViewById(R.id.register);
        log = (Button) findViewById(R.id.log);
        forget_pw = (TextView) findViewById(R.id.forget_pw);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only marks this activity to close, and startActivity still runs, so the
                // login screen is not left under the register screen.
                finish();
                Intent intent = new Intent(LoginActivity.this,
                        RegisterActivity.class);
                startActivity(intent);

            }
        });
        initListener();

    }

    /**
     * 界面的逻辑代码
     */
    private void initListener() {
        log.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {


                // Checks run in this order: the phone must be exactly 11 characters, the password
                // 6 to 20 inclusive, and no login may exist yet. Each failed check shows its own
                // toast. For example, a 10-character number gets the phone prompt whatever the
                // password is. Lengths are measured before trim(), so surrounding spaces count
                // toward the limits.
                if (phoneInput.getText().length() == 11) {

                    if (passwordInput.getText().length() >= 6 && passwordInput.getText().length() <= 20) {
                        // Concatenating with "" turns the Editable into a String.
                        String phone = "" + phoneInput.getText();
                        String password = "" + passwordInput.getText();
                        if (!App.LOG_SUCCESS) {

                            TLog.log("开始1------------------nnnnn-----------------");
                            loadingDialog.show();
                            FormEncodingBuilder builder = new FormEncodingBuilder();
                            builder.add("account", phone.trim());
                            builder.add("password", password.trim());
                            Request request = new Request.Builder()
                                    .url(App.URL + "/login.do")
                                    .post(builder.build())
                                    .build();
                            // enqueue returns at once and calls back on an OkHttp thread, so UI
                            // work for the failure cases goes through handler.
                            mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    TLog.log(request.toString() + "-----------------onFailure------------------");
                                    handler.sendEmptyMessage(2);
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    Gson gson = new Gson();
                                    // The reply is matched by its message text. A reply that is
                                    // no JSON, has no message or matches none of the four cases
                                    // is handled as a server error.
                                    OnResponse onResponse;
                                    try {
                                        // The body can be read only once, so it is parsed straight
                                        // from this single string() call.
                                        onResponse = gson.fromJson(response.body().string(), OnResponse.class);
                                    } catch (JsonParseException e) {
                                        onResponse = null;
                                    }
                                    if (onResponse == null || onResponse.getMessage() == null) {
                                        handler.sendEmptyMessage(2);
                                        return;
                                    }
                                    // Runs for every parsed reply that has a message, whether or
                                    // not it is a success.
                                    SpUtile.delesp("user_information");

                                    // On success the result is saved under result_tag in "user",
                                    // under App.LOG_key in the file named App.LOG_key, and in
                                    // App.result_tag. MyInformationActivity sends App.result_tag
                                    // as its Authentication header.
                                    if (onResponse.getMessage().equals("登录成功")) {
                                        SharedPreferences user = App.context.getSharedPreferences("user", Activity.MODE_PRIVATE);
                                        SharedPreferences loginPrefs = App.context.getSharedPreferences(App.LOG_key, Activity.MODE_PRIVATE);

                                        SharedPreferences.Editor editor = user.edit();
                                        SharedPreferences.Editor editor2 = loginPrefs.edit();
                                        editor.remove("result_tag");
                                        loadingDialog.dismiss();
                                        editor.putString("result_tag", onResponse.getResult());
                                        editor2.putString(App.LOG_key, onResponse.getResult());
                                        // commit() writes synchronously, here on the callback
                                        // thread, before MainApp is started.
                                        editor.commit();
                                        editor2.commit();
                                        App.result_tag = onResponse.getResult();
                                        finish();
                                        Intent intent = new Intent(LoginActivity.this,
                                                MainApp.class);
                                        startActivity(intent);
                                        // From now on, both login buttons show a toast instead of
                                        // starting a request.
                                        App.LOG_SUCCESS = true;
                                    } else if (onResponse.getMessage().trim().equals("用户名或密码错误")) {
                                        handler.sendEmptyMessage(10);
                                    } else if (onResponse.getMessage().equals("FAILED")) {
                                        Message msg = new Message();
                                        msg.what = 1;
                                        handler.sendMessage(msg);
                                    } else if (onResponse.getMessage().equals("SYS_ERROR")) {
                                        Message msg = new Message();
                                        msg.what = 2;
                                        handler.sendMessage(msg);
                                    } else {
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                            });

                        } else {
                            ToastUtil.T("你已经登录了！");
                        }
                    } else {
                        ToastUtil.T("请输入6-20位数的密码");
                    }
                } else {
                    ToastUtil.T("请输入11位的手机号码");
                }
            }
        });
        // This listener does not call finish(), but onStop still finishes this activity once the
        // new screen hides it.
        forget_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,
                        forget_pw_Activity.class);
                startActivity(intent);
            }
        });
        TextView tv = (TextView) findViewById(R.id.weixin);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown only after the install and API-support checks pass. It is
                // not cancelable, so the user cannot dismiss it by pressing back.
                if (!App.LOG_SUCCESS) {
                    //判断用户是否安装微信
                    if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                        loadingDialog.show();// 调用微信接口
                        wx();
                    } else
                        ToastUtil.T("请安装微信！");
                } else
                    ToastUtil.T("你已经登录！");
            }
        });//为微信登陆设置点击事件

    }

    /**
     * Builds the loading dialog from dialog_progress_bar. Its image spins at a constant rate
     * because the dialog animation uses a LinearInterpolator.
     */
    private void initView() {
        View loadingView = View.inflate(this, R.layout.dialog_progress_bar,
                null);
        ImageView infoOperatingIV = (ImageView) loadingView.findViewById(R.id.infoOperating);

        loadingDialog = new MyDialog(LoginActivity.this, 0, 0, loadingView,
                R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation();
        infoOperatingIV.startAnimation(operatingAnim);
        // The back key cannot close the dialog, so only the code paths listed at loadingDialog
        // dismiss it.
        loadingDialog.setCancelable(false);
    }

    //------------------------------去往微信的界面
    public void wx() {
        // Asks for the snsapi_userinfo scope with state "log", and App.weixin is set to the same
        // "log" value.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "log";
        App.weixin = "log";
        //直接发送会调用微信的登录界面去授权
        api.sendReq(req);
    }

    //单击事件的回调方法,为了实现自动清楚输入框
    @Override
    public void onClick(View v) {
        // Only the two input fields registered in onCreate are routed here.
        if (v.getId() == R.id.e1) {
            phoneInput.setText("");
        }
        if (v.getId() == R.id.e2) {
            passwordInput.setText("");
        }
    }

    //按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts, not auto-repeats. It finishes this screen and opens
        // MainApp. The method returns false for every key without calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            Intent intent = new Intent(LoginActivity.this,
                    MainApp.class);
            startActivity(intent);
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing whenever the activity is no longer visible means any screen opened from here
        // replaces it instead of stacking above it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration and dismisses the dialog in case it is still showing.
        EventBus.getDefault().unregister(this);
        loadingDialog.dismiss();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }
        back = true;//还原back的值
    }
}
