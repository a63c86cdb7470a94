/*
 * Drives a phone-number sign-up screen. The register click checks a phone number, a six-digit SMS
 * code and a 6 to 20 character password, then posts them as a form to the server's register
 * endpoint. On success it logs in with the same credentials and opens the main screen. A second
 * button asks the server to text a code and starts a 60-second resend countdown, and a third
 * button starts WeChat authorization. Network replies arrive on OkHttp worker threads and become
 * integer codes for the shared handler, which shows toasts, hides the progress dialog and chains
 * registration into autoLogin.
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
import com.evrivel.lsg.entity.regis;
import com.evrivel.lsg.util.SpUtile;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class RegisterActivity extends Activity implements View.OnClickListener {


    /**
     * Clicking this view runs the validation and the register request set up in initListener.
     */
    private TextView zc;
    LinearLayout verificationLayout;
    private EditText account;
    private EditText password;
    /**
     * Serves as both the send-code button and the countdown label. The handler changes its text,
     * text size and clickability.
     */
    private TextView verification_code;
    private TextView login;
    /**
     * Holds the SMS code. The register click requires exactly six characters, counted before
     * trimming.
     */
    EditText code;
    /**
     * Built in initView, which onCreate calls before any listener can fire. Registration and
     * WeChat show it. Validation errors, handler codes 3, 4 and 5, onRestart and a successful
     * autoLogin dismiss it.
     */
    MyDialog progressDialog;
    /**
     * WeChat API handle, created and registered in onCreate. The WeChat button and wx() use it.
     */
    private IWXAPI api;
    /**
     * Set to false when a FirstEvent arrives and back to true in onDestroy.
     */
    private Boolean back = true;

    /**
     * Both fields keep the text as typed. Trimming happens only when the register and login forms
     * are built.
     */
    private String accountT;
    private String passwordT;

    /**
     * The MainThread suffix makes EventBus deliver FirstEvent on the UI thread, so the toast can
     * be shown directly.
     */
    public void onEventMainThread(FirstEvent event) {
        String msg = "onEventMainThread收到了消息：" + event.getMsg();
        Log.d("RegisterEvent", msg);
        back = false;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The WeChat path shows the dialog but posts no handler code, so coming back to this
        // activity is what hides it here.
        progressDialog.dismiss();
        SharedPreferences user = getSharedPreferences("user", Context.MODE_PRIVATE);
        String name = user.getString("openid", "name");
    }

    private OkHttpClient mOkHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // One client serves the send-code, register and login requests.
        mOkHttpClient = new OkHttpClient();

        // Registering makes onEventMainThread receive FirstEvent posts until onDestroy unregisters it.
        EventBus.getDefault().register(this);//EventBus注册

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        zc = (TextView) findViewById(R.id.zc);
        verification_code = (TextView) findViewById(R.id.verification_code);
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);

        TextView user_ag = (TextView) findViewById(R.id.user_ag);
        user_ag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, user_Agreement.class);
                startActivity(intent);
            }
        });

        login = (TextView) findViewById(R.id.login);
        code = (EditText) findViewById(R.id.keyTypeStr);

        // initView has to run before any click can use progressDialog. Both calls finish inside
        // onCreate, so no listener can meet a null dialog.
        initView();
        initListener();
    }

    private void initListener() {

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks this screen for removal, so the startActivity call after it
                // still opens LoginActivity.
                finish();
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });


        zc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with an empty string turns the Editable into a String. An empty
                // field gives an empty string, which fails the length checks below.
                String codeT = code.getText() + "";
                // These are stored in fields rather than locals because autoLogin() needs them after the
                // register response arrives.
                accountT = account.getText() + "";
                passwordT = password.getText() + "";
                // The dialog is shown before validation, so each rejecting branch below has to
                // dismiss it again.
                progressDialog.show();
                TLog.log("开始------------------nnnnn-----------------");

                // Checks run in the order phone, code, password and stop at the first failure.
                // Only the phone number is trimmed before counting, so six code digits followed by
                // a space count as 7 and are rejected.
                if (RegisterActivity.this.accountT.trim().length() != 11) {
                    progressDialog.dismiss();
                    ToastUtil.T("请填写正确的11位手机号码");
                } else if (codeT.length() != 6) {
                    progressDialog.dismiss();
                    ToastUtil.T("请填写正确6位验证码");
                } else if (RegisterActivity.this.passwordT.length() >= 6 && RegisterActivity.this.passwordT.length() <= 20) {

                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("account", RegisterActivity.this.accountT.trim());
                    builder.add("password", RegisterActivity.this.passwordT.trim());
                    builder.add("mobkey", codeT.trim());
                    Request request = new Request.Builder().url(App.URL + "/register.do").post(builder.build()).build();

                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, final IOException e) {
                            // This is a transport failure, not a server status. Code 5 hides the
                            // dialog and shows the system error toast.
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                            handler.sendEmptyMessage(5);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {

                            Gson gson = new Gson();
                            // "ALREADY_EXIST", "AUTH_FAILURE" and "SYS_ERROR" each post their own
                            // message. A reply that is no JSON, has no status or has any other
                            // status posts the system error, which also hides the progress dialog.
                            regis onResponse;
                            try {
                                // body().string() reads the whole body in one go. Gson returns
                                // null for an empty body, and the null check below catches that
                                // case.
                                onResponse = gson.fromJson(response.body().string(), regis.class);
                            } catch (JsonParseException e) {
                                onResponse = null;
                            }
                            if (onResponse == null || onResponse.getStatus() == null) {
                                handler.sendEmptyMessage(5);
                                return;
                            }
                            if (onResponse.getStatus().equals("OK")) {
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                startActivity(intent);
                                // LoginActivity is started before the auto-login. If autoLogin()
                                // succeeds, it then starts MainApp.
                                handler.sendEmptyMessage(10);
                            } else if (onResponse.getStatus().equals("ALREADY_EXIST")) {
                                // In the handler, codes 3, 4 and 5 all dismiss the dialog, so the
                                // user can correct the input and retry.
                                Message msg = new Message();
                                msg.what = 3;
                                handler.sendMessage(msg);
                            } else if (onResponse.getStatus().equals("AUTH_FAILURE")) {
                                Message msg = new Message();
                                msg.what = 4;
                                handler.sendMessage(msg);
                            } else if (onResponse.getStatus().equals("SYS_ERROR")) {
                                Message msg = new Message();
                                msg.what = 5;
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(5);
                            }
                        }
                    });
                } else {
                    progressDialog.dismiss();
                    ToastUtil.T("请填写6-20位密码");
                }

            }
        });

        verification_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the accountT field, so asking for a code leaves the stored
                // registration account untouched.
                String accountT = account.getText() + "";
                if (accountT.trim().length() != 11) {
                    ToastUtil.T("请填写正确的手机号码");
                } else {
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("mobile", accountT.trim());
                    builder.add("keyTypeStr", "MOBKEY_REGISTER");
                    Request request = new Request.Builder().url(App.URL + "/sendMobileKey.do").post(builder.build()).build();
                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, final IOException e) {
                            // A network failure only logs. No handler code is posted, so the
                            // button keeps its label and stays clickable.
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {

                            Gson json = new Gson();
                            regis onResponse;
                            try {
                                onResponse = json.fromJson(response.body().string(), regis.class);
                            } catch (JsonParseException e) {
                                onResponse = null;
                            }
                            if (onResponse == null || onResponse.getStatus() == null) {
                                handler.sendEmptyMessage(7);
                                return;
                            }
                            // Only OK starts the countdown, through message 1. ALREADY_EXIST,
                            // FAILED and SYS_ERROR post 11, 6 and 7, and any other status posts
                            // nothing.
                            if (onResponse.getStatus().equals("OK")) {
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } else if (onResponse.getStatus().equals("ALREADY_EXIST")) {
                                Message msg = new Message();
                                msg.what = 11;
                                handler.sendMessage(msg);
                            } else if (onResponse.getStatus().equals("FAILED")) {
                                Message msg = new Message();
                                msg.what = 6;
                                handler.sendMessage(msg);
                            } else if (onResponse.getStatus().equals("SYS_ERROR")) {
                                Message msg = new Message();
                                msg.what = 7;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }
            }
        });

        TextView tv = (TextView) findViewById(R.id.wiexin_rg);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                boolean sIsWXAppInstalledAndSupported;
                // WeChat is offered only while App.LOG_SUCCESS is false. A successful autoLogin
                // sets it to true.
                if (!App.LOG_SUCCESS) {
                    // Both checks must pass: WeChat has to be installed and its version has to
                    // support the API.
                    sIsWXAppInstalledAndSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
                    if (sIsWXAppInstalledAndSupported) {
                        progressDialog.show();
                        wx();
                    } else {
                        ToastUtil.T("请安装微信！");
                    }
                } else {
                    ToastUtil.T("你已经登录！");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Called only from handler code 10, on the main thread, after registration succeeded. It
     * relies on accountT and passwordT from that same register click. It posts them to /login.do
     * and, on the success message, stores the returned result before switching to MainApp.
     */
    public void autoLogin() {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("account", accountT.trim());
        builder.add("password", passwordT.trim());
        Request request = new Request.Builder().url(App.URL + "/login.do").post(builder.build()).build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {

                // Both failure paths here post code 5, which hides the dialog that has stayed up
                // since the register click.
                TLog.log(request.toString() + "-----------------onFailure------------------");
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onResponse(Response response) throws IOException {

                Gson gson = new Gson();
                OnResponse onResponse;
                try {
                    onResponse = gson.fromJson(response.body().string(), OnResponse.class);
                } catch (JsonParseException e) {
                    onResponse = null;
                }
                if (onResponse == null || onResponse.getMessage() == null) {
                    handler.sendEmptyMessage(5);
                    return;
                }
                TLog.log(onResponse.getMessage() + "-----------------onResponse------------------");
                // SpUtile.delesp is called with user_information for every reply that parsed with
                // a message, before the success check.
                SpUtile.delesp("user_information");
                // Only this exact success message counts as a login. Any other message leaves the
                // stored login state untouched and posts the system error, which hides the dialog.
                if (onResponse.getMessage().equals("登录成功")) {
                    // The result is written twice: under the result_tag key in the user
                    // preferences, and under App.LOG_key in a preference file also named
                    // App.LOG_key. App.result_tag and App.LOG_SUCCESS keep it in memory, and the
                    // WeChat button reads LOG_SUCCESS.
                    SharedPreferences sharedPreferences = App.context.getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences result_tag = App.context.getSharedPreferences(App.LOG_key, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    SharedPreferences.Editor editor_result_tag = result_tag.edit();
                    // A remove followed by a put on the same key in one editor ends with the put
                    // value.
                    editor.remove("result_tag");
                    progressDialog.dismiss();
                    editor.putString("result_tag", onResponse.getResult());
                    editor_result_tag.putString(App.LOG_key, onResponse.getResult());
                    // commit() writes synchronously and returns once the write is done. Here it
                    // runs on the OkHttp worker thread.
                    editor.commit();
                    editor_result_tag.commit();
                    App.result_tag = onResponse.getResult();
                    App.LOG_SUCCESS = true;
                    finish();
                    Intent intent = new Intent(RegisterActivity.this, MainApp.class);
                    startActivity(intent);
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        });
    }

    /**
     * OkHttp callbacks run off the main thread, so they post status codes here and all UI work
     * happens on this handler. It is created as a field initializer, which binds it to the main
     * looper. Codes: 1 countdown, 3 already registered, 4 bad code, 5 register or login failure,
     * 6 send failed, 7 send system error, 10 registered, 11 already registered on send.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 drives the resend countdown for the verification button. Each pass keeps
            // the button unclickable, shows the current count, decrements it and posts another
            // message 1 one second later. When the count reaches 0, the label and clickability are
            // restored and the counter goes back to 60. Starting from 60, the button shows "60s"
            // down to "1s", and then, about 61 seconds after the code was sent, it resets.
            if (msg.what == 1) {
                if (secondsLeft == 0) {
                    verification_code.setTextSize(15);
                    verification_code.setText("获取验证码");
                    verification_code.setClickable(true);
                    secondsLeft = 60;
                } else {
                    verification_code.setClickable(false);
                    verification_code.setTextSize(20);
                    verification_code.setText(secondsLeft + "s");
                    secondsLeft--;
                    // The next tick is scheduled with postDelayed on this same handler instead of
                    // sleeping, so the UI thread stays free. Each tick schedules at most one more.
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


            // Codes 11, 6 and 7 come from the send-code request and leave the progress dialog
            // alone, because that request never shows it.
            if (msg.what == 11) {
                Toast.makeText(RegisterActivity.this, "用户已经注册", Toast.LENGTH_SHORT).show();
            }

            // Registration succeeded. autoLogin() then signs in with the account and password kept in
            // accountT and passwordT by the register click.
            if (msg.what == 10) {
                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                autoLogin();
            }
            if (msg.what == 3) {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, "用户已经注册", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 4) {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, "验证码出错", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 5) {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 6) {
                Toast.makeText(RegisterActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
           if (msg.what == 7) {
                Toast.makeText(RegisterActivity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
            }

        }

    };

    /**
     * Declared after the handler but read only when a message is handled, by which time every
     * field initializer has run. All countdown ticks share this one counter.
     */
    private int secondsLeft = 60;

    @Override
    protected void onStop() {
        super.onStop();

    }

    // 动画
    private void initView() {
        // Inflates the spinner layout and starts its animation once, before the dialog is first
        // shown. The same view is reused each time the dialog appears.
        final View message_info = View.inflate(this, R.layout.dialog_progress_bar,
                null);

        ImageView infoOperatingIV = (ImageView) message_info
                .findViewById(R.id.infoOperating);

        progressDialog = new MyDialog(this,
                0,
                0, message_info,
                R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this,
                R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        // The linear interpolator keeps the animation speed constant instead of easing at each
        // repeat.
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation();
        infoOperatingIV.startAnimation(operatingAnim);
        // With cancelling turned off, the back key and outside taps cannot close the dialog, so
        // only the dismiss calls in this class hide it.
        progressDialog.setCancelable(false);

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sends an authorization request with scope snsapi_userinfo and state r_log. This activity
     * implements no handler for the reply.
     */
    public void wx() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "r_log";
        // App.weixin set to "r_log" marks this auth request as coming from registration, like the
        // "r_log" state sent with the request.
        App.weixin = "r_log";
        api.sendReq(req);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a first back press (repeat count 0), this screen closes and MainApp opens instead of
        // returning to the previous screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            Intent intent = new Intent(this, MainApp.class);
            startActivity(intent);

            return false;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate. Without it, EventBus would keep a
        // reference to the destroyed activity.
        EventBus.getDefault().unregister(this);
        if (mOkHttpClient != null)
            mOkHttpClient.clone();
        back = true;
    }
}
