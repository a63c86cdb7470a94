/*
 * Registers a new account from a phone number, an SMS code and a password, then hands the account
 * and password to Bound_weinxin_Login. Tapping the code label posts the phone number to
 * sendMobileKey.do, and tapping register checks the three fields locally before posting them to
 * register.do. Both OkHttp callbacks run off the main thread and report their outcome as a Message
 * code. The Handler turns each code into a toast, or runs the 60-second resend countdown on the
 * label. The send-code callback and the countdown ticks share secondsLeft and the label's
 * clickable state.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.regis;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class Bound_weinxin_register_Activity extends Activity {
    private EditText phone;
    /**
     * A TextView used as the send-code button; it also shows the countdown, and stays unclickable
     * until the count reaches 0.
     */
    private TextView verification_code;
    private EditText verification;
    private EditText password;
    private Button register;
    /**
     * Seconds left on the resend countdown; set back to 60 each time a code is sent.
     */
    private int secondsLeft = 60;
    /**
     * One client, created in onCreate, serves both the send-code request and the register request.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Created during activity construction, so it handles messages on the main thread. Codes: 1 is
     * a countdown tick; 10, 6 and 7 are send-code outcomes; 3, 4 and 5 are register outcomes.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {  //验证码
                // Traced from 60: ticks show 60s, 59s … 1s, decrementing after each display. The
                // tick that finds 0 restores the label text and makes it clickable again, so a new
                // code can be requested after about 60 seconds.
                if (secondsLeft == 0) {
                    verification_code.setTextSize(15);
                    verification_code.setText("获取验证码");
                    verification_code.setClickable(true);
                } else {
                    // Digits are shown at 20 while counting; the reset branch above puts the size
                    // back to 15 for the text label.
                    verification_code.setTextSize(20);
                    verification_code.setText(secondsLeft + "s");
                    secondsLeft--;
                    // Re-posts message 1 every second to drive the countdown; each tick schedules
                    // the next until secondsLeft reaches 0.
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
            // 10, 6 and 7 come from sendMobileKey.do replies ALREADY_EXIST, FAILED and SYS_ERROR,
            // or from an unparseable reply (7).
            if (msg.what == 10) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "号码已经注册过", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 6) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "发送失败", Toast.LENGTH_SHORT).show();

            }
            if (msg.what == 7) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
            }
            // 3, 4 and 5 come from register.do replies ALREADY_EXIST, AUTH_FAILURE and SYS_ERROR,
            // or from an unparseable reply (5).
            if (msg.what == 3) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "用户已经注册", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 4) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "验证码出错", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 5) {
                Toast.makeText(Bound_weinxin_register_Activity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_bound_register);
        mOkHttpClient = new OkHttpClient();
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView user_ag = (TextView) findViewById(R.id.user_ag);
        user_ag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Bound_weinxin_register_Activity.this, user_Agreement.class);
                startActivity(intent);
            }
        });
        phone = (EditText) findViewById(R.id.phone);
        verification = (EditText) findViewById(R.id.verification);
        verification_code = (TextView) findViewById(R.id.verification_code);
        password = (EditText) findViewById(R.id.password);
        register = (Button) findViewById(R.id.register);
        getSharedPreferences("user", MODE_PRIVATE).getString("openid", "openidNull");
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns each Editable into a String; an empty field gives "".
                final String codeT = verification.getText() + "";
                final String accountT = phone.getText() + "";
                final String passwordT = password.getText() + "";
                TLog.log("开始------------------nnnnn-----------------");
                // The phone is checked after trimming, but the code and password lengths are
                // checked untrimmed, then all are sent trimmed. For example, a password typed as "
                // abcde " passes the 6–20 check at length 7 and is sent as "abcde".
                if (accountT.trim().length() != 11) {
                    ToastUtil.T("请填写正确的11位手机号码");
                } else if (codeT.length() != 6) {
                    ToastUtil.T("请填写正确6位验证码");
                } else if (passwordT.length() < 6 || passwordT.length() > 20) {
                    ToastUtil.T("请填写6-20位密码");
                } else {
                    // The form fields are account, password and mobkey; mobkey carries the 6-digit
                    // SMS code.
                    FormEncodingBuilder formBody = new FormEncodingBuilder();
                    formBody.add("account", accountT.trim());
                    formBody.add("password", passwordT.trim());
                    formBody.add("mobkey", codeT.trim());
                    Request request = new Request.Builder().url(App.URL + "/register.do").post(formBody.build()).build();
                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network failure is only logged; no Message is sent, so the user
                            // sees no toast.
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                Gson gson = new Gson();
                                // The body is parsed into regis and its status string picks the
                                // branch. A status other than the four listed sends nothing, so
                                // nothing is shown.
                                regis onresponse = gson.fromJson(response.body().string(), regis.class);
                                // On OK the login screen receives the trimmed account and password
                                // under the extras keys "account" and "password", and this screen
                                // closes.
                                if (onresponse.getStatus().equals("OK")) {//注册成功
                                    Intent intent = new Intent(Bound_weinxin_register_Activity.this, Bound_weinxin_Login.class);
                                    Bundle bd = new Bundle();
                                    bd.putString("account", accountT.trim());
                                    bd.putString("password", passwordT.trim());
                                    intent.putExtras(bd);
                                    startActivity(intent);
                                    finish();
                                } else if (onresponse.getStatus().equals("ALREADY_EXIST")) {//用户已经注册
                                    Message message = new Message();
                                    message.what = 3;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("AUTH_FAILURE")) {//验证码错误
                                    Message message = new Message();
                                    message.what = 4;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("SYS_ERROR")) {//系统异常
                                    Message message = new Message();
                                    message.what = 5;
                                    handler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                // An error page, an empty body or a reply without a status.
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                            }
                        }
                    });
                }
            }
        });
        verification_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String accountT = phone.getText() + "";
                // Only the length is checked here: exactly 11 characters after trimming, with no
                // digit test.
                if (accountT.trim().length() != 11) {
                    ToastUtil.T("请填写正确的手机号码");
                } else {
                    ToastUtil.T("正在获取验证码");
                    //发送验证码
                    FormEncodingBuilder formBody = new FormEncodingBuilder();
                    formBody.add("mobile", accountT.trim());
                    // MOBKEY_REGISTER tells the server which kind of code to send, here one for
                    // registration.
                    formBody.add("keyTypeStr", "MOBKEY_REGISTER");
                    Request request = new Request.Builder().url(App.URL + "/sendMobileKey.do").post(formBody.build()).build();
                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // As with register, a failed send is only logged and the label stays
                            // clickable.
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                Gson json = new Gson();
                                OnResponse onresponse = json.fromJson(response.body().string(), OnResponse.class);
                                if (onresponse.getStatus().equals("OK")) {//发送成功
                                    Message message = new Message();
                                    message.what = 1;
                                    // The label is disabled and secondsLeft reset before message 1
                                    // is sent, so the first tick shows 60s and repeated taps
                                    // cannot start a second countdown.
                                    verification_code.setClickable(false);
                                    secondsLeft = 60;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("ALREADY_EXIST")) {//已经注册
                                    Message message = new Message();
                                    message.what = 10;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("FAILED")) {//发送失败
                                    Message message = new Message();
                                    message.what = 6;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("SYS_ERROR")) {//系统出错
                                    Message message = new Message();
                                    message.what = 7;
                                    handler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                // An error page, an empty body or a reply without a status.
                                Message message = new Message();
                                message.what = 7;
                                handler.sendMessage(message);
                            }
                        }
                    });


                }
            }
        });

    }
}
