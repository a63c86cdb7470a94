/*
 * Resets a password in two server steps and then logs the user in. Tapping security_code_bg checks
 * for an 11-character phone number and asks sendMobileKey.do for a code. Tapping forget checks the
 * number, a 6-character code and a 6–20 character password, shows waitDialog and posts them to
 * forgetPassword.do. Every OkHttp callback reports to the UI through handler, keyed by msg.what,
 * and the same handler drives the 60-second resend countdown through secondsLeft. An OK reset
 * chains into log(), which calls login.do with the new password, stores the returned result and
 * opens MainApp.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.FirstEvent;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.forget_pw;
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

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * Password reset: send an SMS code to an 11-digit secondsLeft, then post the new password with that
 * code. On success the user is logged in automatically.
 */
public class forget_pw_Activity extends Activity {
    //声明变量
    private TextView security_code_bg;
    private EditText password;
    private EditText account;
    /**
     * The forget button starts the reset request; security_code_bg is a TextView used as the
     * button that sends the code.
     */
    private Button forget;
    /**
     * The verification-code field; its view id is keyTypeStr, the same name the code request uses
     * for its key-type form field.
     */
    private EditText code;
    MyDialog waitDialog;//进度条Dailog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pw);
        final LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        security_code_bg = (TextView) findViewById(R.id.security_code_bg);
        password = (EditText) findViewById(R.id.password);
        forget = (Button) findViewById(R.id.forget);
        account = (EditText) findViewById(R.id.account);
        code = (EditText) findViewById(R.id.keyTypeStr);


        // View.inflate 函数会把layout 变为View 对象
        View loadingView = View.inflate(this, R.layout.dialog_progress_bar, null);
        // Same wait-dialog setup as the WeChat binding screen: the animation starts on the
        // inflated image before the dialog is ever shown.
        ImageView infoOperatingIV = (ImageView) loadingView.findViewById(
                R.id.infoOperating);
        waitDialog = new MyDialog(this, 0, 0, loadingView, R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation();
        infoOperatingIV.startAnimation(operatingAnim);
        waitDialog.setCancelable(false);//设置不可以取消

        //返回按钮监听
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides reopening LoginActivity, a FirstEvent("back") is posted on the default
                // EventBus. The "qx" entry is nested in a Bundle stored under the extra "d", not
                // set as a top-level extra.
                finish();
                EventBus.getDefault().post(new FirstEvent("back"));
                Intent intent = new Intent(
                        forget_pw_Activity.this,
                        LoginActivity.class);
                Bundle d = new Bundle();
                d.putString("qx", "qx");
                intent.putExtra("d", d);
                startActivity(intent);
            }
        });

        //发送验证码
        security_code_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns the Editable into a String. Only the trimmed length is
                // checked, so "  13800000000 " trims to 11 characters, passes, and the trimmed
                // value is what gets sent.
                String accountT = account.getText() + "";
                if (accountT.trim().length() != 11) {
                    ToastUtil.T("请填写正确的手机号码");
                } else {
                    OkHttpClient mOkHttpClient = new OkHttpClient();
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("mobile", accountT.trim());
                    // Every code request from this screen carries the fixed key type
                    // MOBKEY_FORGETPWD next to the number.
                    builder.add("keyTypeStr", "MOBKEY_FORGETPWD");
                    String url = App.URL + "/sendMobileKey.do";
                    final Request request = new Request.Builder()
                            .url(url)
                            .post(builder.build())
                            .build();
                    // The callbacks run on an OkHttp thread, so UI changes go through handler with
                    // these codes: 1 starts the countdown, 10/14/15 show fixed texts (15 also for a
                    // reply that is no JSON or has no status), 16 shows the server message.
                    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network error here is only logged: nothing is posted, so the label
                            // keeps its text and no countdown starts.
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            Gson gson = new Gson();
                            OnResponse reply;
                            try {
                                // A malformed body throws JsonParseException, which is caught; an
                                // empty body makes Gson return null. Both paths end in the null
                                // check below.
                                reply = gson.fromJson(response.body().string(), OnResponse.class);
                            } catch (JsonParseException e) {
                                reply = null;
                            }
                            if (reply == null || reply.getStatus() == null) {
                                handler.sendEmptyMessage(15);
                                return;
                            }
                            if (reply.getStatus().equals("OK")) {
                                // Code 1 disables the button on the main thread so the code cannot
                                // be re-sent during the countdown; reaching 0 re-enables it.
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } else if (reply.getStatus().equals("ALREADY_EXIST")) {
                                Message msg = new Message();
                                msg.what = 10;
                                handler.sendMessage(msg);
                            } else if (reply.getStatus().equals("FAILED")) {
                                Message msg = new Message();
                                msg.what = 14;
                                handler.sendMessage(msg);
                            } else if (reply.getStatus().equals("SYS_ERROR")) {
                                Message msg = new Message();
                                msg.what = 15;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                // Any other status passes the server's own message through as
                                // msg.obj for code 16.
                                msg.obj=reply.getMessage();
                                msg.what = 16;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }
            }
        });

        //监听开始修改密码
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three values are read once, when the button is tapped, and captured as
                // finals for the callback and for log().
                final String codeT = code.getText() + "";
                final String accountT = account.getText() + "";
                final String passwordT = password.getText() + "";
                TLog.log("开始------------------nnnnn-----------------");
                // The checks run in order and stop at the first failure: trimmed phone length,
                // then code length, then password length. The code and password are measured
                // untrimmed but sent trimmed, so "12345 " passes with 6 characters and is sent as
                // "12345".
                if (accountT.trim().length() != 11) {
                    waitDialog.dismiss();
                    ToastUtil.T("请填写正确的手机号码" + accountT.length());
                } else if (codeT.length() != 6) {
                    waitDialog.dismiss();
                    ToastUtil.T("请填写正确的验证码");
                } else if (passwordT.length() < 6 || passwordT.length() > 20) {
                    waitDialog.dismiss();
                    ToastUtil.T("请填写6-20位密码");

                } else {
                    // The dialog is shown only once all checks pass. Each outcome below dismisses
                    // it, either through codes 12, 13 or 15 or inside log().
                    waitDialog.show();
                    OkHttpClient mOkHttpClient = new OkHttpClient();
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("account", accountT.trim());
                    builder.add("password", passwordT.trim());
                    builder.add("mobkey", codeT.trim());
                    String url = App.URL + "/forgetPassword.do";
                    final Request request = new Request.Builder()
                            .url(url)
                            .post(builder.build())
                            .build();
                    // A network error, a reply that is no JSON or has no status, and an unlisted
                    // status all post code 15, which dismisses waitDialog.
                    mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                            handler.sendEmptyMessage(15);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            Gson gson = new Gson();
                            forget_pw reply;
                            try {
                                // Parsed into forget_pw rather than OnResponse; only its status is
                                // read here.
                                reply = gson.fromJson(response.body().string(), forget_pw.class);
                            } catch (JsonParseException e) {
                                reply = null;
                            }
                            if (reply == null || reply.getStatus() == null) {
                                handler.sendEmptyMessage(15);
                                return;
                            }
                            if (reply.getStatus().equals("OK")) {
                                Message msg = new Message();
                                // Code 11 shows only the success text and leaves the dialog up for
                                // the login that follows.
                                msg.what = 11;
                                handler.sendMessage(msg);
                                // On OK the app logs in again with the new credentials; log()
                                // dismisses the dialog, or posts code 15 when that login fails.
                                log(accountT.trim(), passwordT.trim());
                            } else if (reply.getStatus().equals("AUTH_FAILURE")) {
                                Message msg = new Message();
                                msg.what = 12;
                                handler.sendMessage(msg);
                            } else if (reply.getStatus().equals("NOT_EXIST")) {
                                Message msg = new Message();
                                msg.what = 13;
                                handler.sendMessage(msg);
                            } else if (reply.getStatus().equals("FAILED")) {
                                Message msg = new Message();
                                msg.what = 12;
                                handler.sendMessage(msg);
                            } else {
                                // Any status not listed above, including SYS_ERROR, ends in the
                                // generic system-error message.
                                handler.sendEmptyMessage(15);
                            }
                        }
                    });
                }

            }
        });
    }


    //定义倒计时
    private int secondsLeft = 60;
    //顶一个传输队列处理倒计时
    Handler handler = new Handler() {
        // handler is created as the activity is constructed on the main thread, so handleMessage
        // runs there whichever thread sends the message. Each code is tested in its own if.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Reaching 0 restores the button. Otherwise the button is disabled, the remaining
                // seconds are shown and code 1 is queued again after 1000 ms: 60s, 59s … 1s, and
                // then the label comes back about 60 s after sending.
                if (secondsLeft == 0) {
                    // Text size 15 and the original label are restored; the ticking state below
                    // uses size 20 for the number of seconds.
                    security_code_bg.setTextSize(15);
                    security_code_bg.setText("获取验证码");
                    security_code_bg.setClickable(true);
                    // Resetting to 60 lets the next successful send start a full countdown again.
                    secondsLeft = 60;
                } else {
                    security_code_bg.setClickable(false);
                    security_code_bg.setTextSize(20);
                    // The value is shown before it is decremented, so the first tick reads 60s and
                    // the last reads 1s; the next tick then sees 0.
                    security_code_bg.setText(secondsLeft + "s");
                    secondsLeft--;
                    // These reposts are never removed. If the activity finishes early, the ticks
                    // keep running against its views until secondsLeft reaches 0.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }, 1000);
                }
            }
            // Codes 10, 12, 13 and 15 dismiss waitDialog; codes 1, 11, 14 and 16 leave it as it
            // is.
            if (msg.what == 10) {
                waitDialog.dismiss();
                Toast.makeText(forget_pw_Activity.this, "号码已经注册过", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 11) {
                Toast.makeText(forget_pw_Activity.this, "修改成功", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 12) {
                waitDialog.dismiss();
                Toast.makeText(forget_pw_Activity.this, "验证码错误", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 13) {
                waitDialog.dismiss();
                Toast.makeText(forget_pw_Activity.this, "未注册用户", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 14) {
                Toast.makeText(forget_pw_Activity.this, "发送失败", Toast.LENGTH_LONG).show();
            }
            // Code 15 is the fallback. It comes from the reset and login onFailure handlers, from
            // unreadable replies, from SYS_ERROR, from an unlisted reset status and from a failed
            // login.
            if (msg.what == 15) {
                waitDialog.dismiss();
                Toast.makeText(forget_pw_Activity.this, "系统异常", Toast.LENGTH_LONG).show();
            }

            if (msg.what == 16) {
                // msg.obj holds the server message from the other-status branch of the code
                // request.
                String obj = (String) msg.obj;
                Toast.makeText(forget_pw_Activity.this, obj,Toast.LENGTH_LONG).show();
            }
        }
    };


    //log请求
    public void log(String phone, String newPassword){
        // Called from the reset callback on an OkHttp thread with values that are already trimmed;
        // they are trimmed again here with no effect.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("account", phone.trim());
        builder.add("password", newPassword.trim());
        String url = App.URL + "/login.do";
        final Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.toString() + "-----------------onFailure------------------");
                handler.sendEmptyMessage(15);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read once into a local string before parsing.
                String body = response.body().string();
                Gson gson = new Gson();
                OnResponse reply;
                try {
                    reply = gson.fromJson(body, OnResponse.class);
                } catch (JsonParseException e) {
                    reply = null;
                }
                // A reply without a message is treated like a failed login, code 15, before any
                // stored data is deleted.
                if (reply == null || reply.getMessage() == null) {
                    handler.sendEmptyMessage(15);
                    return;
                }
                TLog.log(reply.getMessage() + "-----------------onResponse------------------" + reply.getResult());
                // user_information is removed through SpUtile.delesp for every reply that has a
                // message, successful or not, before the message is compared.
                SpUtile.delesp("user_information");
                // Success is recognised only by an exact match of the message text; any other
                // message goes to code 15, even if the reply carries a result.
                if (reply.getMessage().equals("登录成功")) {
                    // Same two writes as the WeChat auto-login: result_tag in "user" and the
                    // result under App.LOG_key in its own file, both committed synchronously.
                    SharedPreferences preferences = App.context.getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences preferences2 = App.context.getSharedPreferences(App.LOG_key, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    SharedPreferences.Editor editor2 = preferences2.edit();
                    editor.remove("result_tag");
                    waitDialog.dismiss();
                    editor.putString("result_tag", reply.getResult());
                    editor2.putString(App.LOG_key, reply.getResult());
                    editor.commit();
                    editor2.commit();

                    App.result_tag = reply.getResult();
                    // Unlike the binding screen, this path also sets App.LOG_SUCCESS to true
                    // alongside App.result_tag.
                    App.LOG_SUCCESS=true;
                    finish();
                    Intent intent = new Intent(
                            forget_pw_Activity.this,
                            MainApp.class);
                    startActivity(intent);

                } else {
                    handler.sendEmptyMessage(15);
                }
            }
        });
    }

    //监听返回事件数据再次传递
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press does the same as the back button, minus the EventBus post. Because
        // false is returned, the event is reported as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            Intent intent = new Intent(this,
                    LoginActivity.class);
            Bundle d = new Bundle();
            d.putString("qx", "qx");
            intent.putExtra("d", d);
            startActivity(intent);
            // Making the label clickable again here does not cancel pending countdown ticks; the
            // next one disables it again while secondsLeft is above 0.
            security_code_bg.setClickable(true);
        }

        return false;
    }
}
