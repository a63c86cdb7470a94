/*
 * Binds the openid stored under "user" to an existing account. The phone number, the password and
 * that openid are posted as wxuuid to wxBindLogin.do while a non-cancelable progress dialog spins.
 * On OK the returned result string is saved as the login token in two preference files and in
 * App.result_tag, and MainApp opens. Every other outcome reaches the Handler as a Message code,
 * which dismisses the dialog and may show a toast. The request is tagged with the activity, so
 * onDestroy can cancel it by that tag.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.util.SpUtile;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class Bound_weixin_Activity extends Activity {

    private EditText account;
    private EditText password;
    private Button log;
    private OkHttpClient mOkHttpClient;
    /**
     * Built once in onCreate and shown on each bind click; only the Handler dismisses it.
     */
    MyDialog progressDialog;
    /**
     * Every branch dismisses the progress dialog shown in the click handler; 4 only dismisses, for
     * network failures, unknown statuses and a successful bind.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressDialog.dismiss();
                Toast.makeText(Bound_weixin_Activity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 2) {
                progressDialog.dismiss();
                Toast.makeText(Bound_weixin_Activity.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();

            }
            if (msg.what == 3) {
                progressDialog.dismiss();
                Toast.makeText(Bound_weixin_Activity.this, "用户已经绑定微信", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 4) {
                progressDialog.dismiss();
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            // Cancels a bind still pending, so its answer no longer reaches this screen.
            mOkHttpClient.cancel(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_bound);
        mOkHttpClient = new OkHttpClient();
        SharedPreferences sp = getSharedPreferences("user", Activity.MODE_PRIVATE);
        // If no openid was stored, the default "openidNull" is posted as wxuuid unchanged.
        final String openid = sp.getString("openid", "openidNull");
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);
        log = (Button) findViewById(R.id.bound_log);
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog layout is inflated once, and its icon animation is started here, before the
        // dialog is ever shown.
        View view = View.inflate(this, R.layout.dialog_progress_bar, null);
        ImageView infoOperatingIV = (ImageView) view.findViewById(R.id.infoOperating);
        progressDialog = new MyDialog(this, 0, 0, view, R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation(); // 一定要先clear
        infoOperatingIV.startAnimation(operatingAnim); // 再start
        // With cancel disabled, the back key cannot close the dialog. Each callback path (failure,
        // every status and the parse error) sends a message that dismisses it.
        progressDialog.setCancelable(false);
        log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountT = account.getText() + "";
                String passwordT = password.getText() + "";
                // Only the account length is checked; an empty password is still posted. The toast
                // appends the untrimmed length, for example "…10" for a 10-digit entry.
                if (accountT.trim().length() != 11) {
                    ToastUtil.T("请填写正确的手机号码" + accountT.length());
                } else {
                    progressDialog.show();
                    ToastUtil.T("开始绑定");


                    FormEncodingBuilder formBody = new FormEncodingBuilder();
                    formBody.add("account", accountT.trim());
                    formBody.add("password", passwordT.trim());
                    formBody.add("wxuuid", openid);
                    // The tag links this call to mOkHttpClient.cancel(this) in onDestroy.
                    Request request = new Request.Builder().url(App.URL + "/wxBindLogin.do").post(formBody.build()).tag(Bound_weixin_Activity.this).build();
                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            TLog.log(request.body().toString() + "-----------------onFailure------------------");
                            // A network failure only dismisses the dialog, without a toast.
                            handler.sendEmptyMessage(4);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                Gson gson = new Gson();
                                OnResponse onresponse = gson.fromJson(response.body().string(), OnResponse.class);
                                TLog.log(onresponse.getMessage() + "-----------------onResponse------------------");
                                // This runs before the status is checked, so it happens for every
                                // reply that parses, whatever its status.
                                SpUtile.delesp("user_information");
                                if (onresponse.getStatus().equals("OK")) {//绑定成功
                                    // The same result string goes to the "user" file under
                                    // result_tag and to the App.LOG_key file under the key
                                    // App.LOG_key.
                                    SharedPreferences sharedPreferences = App.context.getSharedPreferences("user", Activity.MODE_PRIVATE); //私有数据
                                    SharedPreferences loginPrefs = App.context.getSharedPreferences(App.LOG_key, Activity.MODE_PRIVATE); //私有数据
                                    SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
                                    SharedPreferences.Editor editor_log = loginPrefs.edit();//获取编辑器
                                    editor.remove("result_tag");
                                    editor.putString("result_tag", onresponse.getResult());
                                    editor_log.putString(App.LOG_key, onresponse.getResult());
                                    // commit() writes synchronously, here on OkHttp's callback
                                    // thread, so both files are saved before MainApp starts.
                                    editor.commit();//提交修改
                                    editor_log.commit();//提交修改
                                    // Feedback reads App.result_tag as its authorization code, so
                                    // it must be set before the user can reach that screen.
                                    App.result_tag = onresponse.getResult();
                                    // finish() is called before startActivity.
                                    handler.sendEmptyMessage(4);
                                    Bound_weixin_Activity.this.finish();
                                    Intent intent = new Intent(Bound_weixin_Activity.this, MainApp.class);
                                    startActivity(intent);
                                    // App.LOG_SUCCESS is set only after a successful bind.
                                    App.LOG_SUCCESS = true;
                                } else if (onresponse.getStatus().equals("FAILED")) {//失败
                                    Message message = new Message();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("SYS_ERROR")) {
                                    Message message = new Message();
                                    message.what = 2;
                                    handler.sendMessage(message);
                                } else if (onresponse.getStatus().equals("ALREADY_EXIST")) {//已经绑定
                                    Message message = new Message();
                                    message.what = 3;
                                    handler.sendMessage(message);
                                } else {
                                    // An unrecognised status only dismisses the dialog, leaving
                                    // the user on this screen with no message.
                                    handler.sendEmptyMessage(4);
                                }
                            } catch (Exception e) {
                                // An error page, an empty body or a reply without a status.
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
                }
            }
        });
    }

}
