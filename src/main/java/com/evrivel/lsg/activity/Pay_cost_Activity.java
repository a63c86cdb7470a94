/*
 * Shows a team's price and head count for an activity, then runs a payment through the IWXAPI SDK.
 * onCreate reads the "id" and "imageurl" extras and posts to getTeamDto.do, and the parsed payPL
 * reaches the UI thread as handler message 1, which fills the labels. Tapping pay sends that data
 * plus a computed amount to getAppPayPackage.do. The returned weixinPay comes back as message 2,
 * which hands its fields to pay(weixinPay). Network callbacks run off the main thread, so they
 * only store results in the payPL and weixinPay fields and signal the handler. Codes 3 and 4 close
 * the screen with a toast.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.payPL;
import com.evrivel.lsg.entity.weixinPay;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

import net.tsz.afinal.FinalBitmap;

public class Pay_cost_Activity extends Activity {
    private OkHttpClient mOkHttpClient;
    private FinalBitmap fb;
    private String id;
    private Button pay;
    private payPL payPL;
    private TextView name;
    private TextView nmb;
    private TextView my;
    private TextView total;
    private weixinPay weixinPay;
    private IWXAPI api;
    private String orderNumber;
    private String prepayid;
    private String partnerid;
    private String timestamp;
    private String noncestr;
    private String sign;

    /**
     * Spinning progress dialog that is shown from the pay tap until the screen stops.
     */
    MyDialog d;
   /**
    * Created with the activity on the main thread, so handleMessage runs there and may touch
    * views; the message codes are 1 for team loaded, 2 for pay package ready, 3 for error and 4
    * for an AUTH_FAILURE status.
    */
   Handler handler=new Handler(){
       @Override
       public void handleMessage(Message msg) {
           super.handleMessage(msg);
           if(msg.what==1){

               name.setText(payPL.getResult().getName());
               nmb.setText(""+payPL.getResult().getPeopleNumber());
               double price=payPL.getResult().getPrice();
               int peopleNumber=payPL.getResult().getPeopleNumber();
               my.setText(""+price);
               // Total is peopleNumber times price rounded to cents: 3 at 19.99 gives about 5997.0
               // after multiplying by 100, Math.round makes it 5997, and dividing by 100.0 yields
               // 59.97, which strips floating-point noise from the label.
               total.setText(""+Math.round(peopleNumber*price*100)/100.0);
           }
           if(msg.what==2){
               TLog.log(App.OrderNumber+weixinPay.getResult().getPartnerid()+"----------------------------支付信息 ");
                  // weixinPay was assigned by the getAppPayPackage.do callback before it sent this
                  // message.
                  pay(weixinPay);


           }
           if (msg.what==3){
               finish();
               Toast.makeText(Pay_cost_Activity.this, "系统异常", Toast.LENGTH_SHORT).show();
           }
           if (msg.what==4){
               finish();
               Toast.makeText(Pay_cost_Activity.this, "正在缴费状态，请稍后", Toast.LENGTH_SHORT).show();
           }


       }
   };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cost);
        mOkHttpClient=new OkHttpClient();
        // Registration happens here so that it precedes any sendReq made later in pay(weixinPay).
        api = WXAPIFactory.createWXAPI(this, App.AppID);
        api.registerApp(App.AppID);

        //主进度条
        View view = View.inflate(this, R.layout.dialog_progress_bar, null);
        ImageView infoOperatingIV = (ImageView) view.findViewById(R.id.infoOperating);
        d = new MyDialog(this, 0, 0, view, R.style.dialog2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.dialog);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        infoOperatingIV.clearAnimation();
        infoOperatingIV.startAnimation(operatingAnim);
        // The user cannot dismiss the dialog while the pay package request is in flight.
        d.setCancelable(false);

        RelativeLayout im= (RelativeLayout) findViewById(R.id.tbg);
        name= (TextView) findViewById(R.id.name);
        nmb= (TextView) findViewById(R.id.nmb);
        my= (TextView) findViewById(R.id.my);
        total= (TextView) findViewById(R.id.total);
        pay= (Button) findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payPL stays null until the getTeamDto.do response has been parsed, so taps made
                // before then do nothing.
                if (payPL == null) {
                    return;
                }
                // Disabling the button stops a second tap from requesting another pay package
                // while one is pending.
                pay.setClickable(false);
                d.show();
                getPayPackage(payPL);

            }
        });
        LinearLayout back= (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MyInformationActivity without finishing this one here; onStop finishes
                // this activity once it is hidden.
                Intent intent=new Intent(Pay_cost_Activity.this,MyInformationActivity.class);
                startActivity(intent);

            }
        });
        fb = FinalBitmap.create(this);
        Intent intent=getIntent();
        Bundle bd=intent.getExtras();
        String imageurl1= (String) bd.get("imageurl");
        id= (String) bd.get("id");
        fb.display(im,imageurl1);
        // Views are bound before this call because the message-1 handler writes to name, nmb, my
        // and total.
        initDate();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.clone();
        }

    }

    private void cancelOrder(){
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("orderNumber", "091475916646497");

        Request request = new Request.Builder()
                .url(App.URL + "/cancelOrder.do")
                .post(formEncodingBuilder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        ToastUtil.T(App.result_tag);
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                TLog.log(response.body().string()+"-----------------成功------------------");

            }
        });

    }

    /**
     * Posts the activity id to getTeamDto.do and adds it as activityId only when it is non-empty.
     * The response is parsed into payPL, and message 1 or message 3 is sent depending on whether
     * the status equals OK.
     */
    private void initDate() {
        final FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (!id.isEmpty()) {

            TLog.log("id:----------------" + id);
            formEncodingBuilder.add("activityId", id);


        }

        Request request = new Request.Builder()
                .url(App.URL + "/getTeamDto.do")
                .post(formEncodingBuilder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is only logged, so the labels stay empty and payPL stays null,
                // which makes the pay button ignore taps.
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                // Assigned before the status check, so payPL is non-null even when the status is
                // not OK and the screen is about to close.
                payPL = gson.fromJson(response.body().string(), payPL.class);


                if (payPL.getStatus().equals("OK")) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else {

                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }


            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, including when another app comes to the front, dismisses the progress dialog
        // and ends this activity.
        d.dismiss();
        finish();

    }

    /**
     * Copies the server-supplied partner id, prepay id, nonce, timestamp and sign into a PayReq,
     * with packageValue as a fixed literal. The request is sent only when the app is installed and
     * supports the API; otherwise a toast is shown and nothing is sent.
     */
    public void pay(weixinPay wx){
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()

                && api.isWXAppSupportAPI();
        PayReq request = new PayReq();
        request.appId = App.AppID;
        request.partnerId = wx.getResult().getPartnerid();
        request.prepayId= wx.getResult().getPrepayid();
        request.packageValue = "Sign=WXPay";

        request.nonceStr= wx.getResult().getNoncestr();
        request.timeStamp= wx.getResult().getTimestamp();
        request.sign= wx.getResult().getSign();
        TLog.log("调取"+wx.getResult().getPartnerid()+"       "+wx.getResult().getPrepayid()+"      "+
                wx.getResult().getNoncestr()+"                "+wx.getResult().getTimestamp()+"         "+wx.getResult().getSign());

        if (sIsWXAppInstalledAndSupported) {
            api.sendReq(request);
        }else {

            ToastUtil.T("请安装微信！");

        }
    }

    public  void pay(){
        final PayReq request = new PayReq();
        request.appId = App.AppID;
        request.partnerId = "YOUR_PARTNER_ID";
        request.prepayId= "YOUR_PREPAY_ID";
        request.packageValue = "Sign=WXPay";

        request.nonceStr="SsaxBf2fS5ATtNZjDNVpuQGp2407HUeU";
        request.timeStamp="1474945259";
        request.sign="YOUR_SIGN";
        api.sendReq(request);
    }
    /**
     * Builds the order form from the loaded team: activityName, teamId, the WEIXIN pay type, unit
     * price, head count and amount, all as strings. With an empty id the form is posted with no
     * fields.
     */
    public void getPayPackage(final payPL pl){
        TLog.log("进来了");
        final FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (!id.isEmpty()) {

            TLog.log("id:----------------" + id);
            TLog.log(pl.getResult().getActivityName()+pl.getResult().getId()+pl.getResult().getPrice()+
                    pl.getResult().getPeopleNumber()+"-------------------------------------");
            formEncodingBuilder.add("activityName", ""+pl.getResult().getActivityName());
            formEncodingBuilder.add("teamId", ""+pl.getResult().getId());
            formEncodingBuilder.add("payTypeStr", "WEIXIN");
            formEncodingBuilder.add("productPrice", ""+pl.getResult().getPrice());
            formEncodingBuilder.add("productNumber", ""+pl.getResult().getPeopleNumber());
            // Uses the same rounding as the total label, so the amount sent matches what the user
            // saw; for example, 2 at 15.5 gives 3100 after multiplying by 100, which becomes 31.0.
            double v = Math.round((pl.getResult().getPrice()) * (pl.getResult().getPeopleNumber()) * 100) / 100.0;
            TLog.log("金额:----------------" +v);
            formEncodingBuilder.add("amount", ""+v);


        }

        Request request = new Request.Builder()
                .url(App.URL + "/getAppPayPackage.do")
                .post(formEncodingBuilder.build())
                .addHeader("Authentication", App.result_tag)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                TLog.log(request.body().toString() + "-----------------onFailure------------------");
                // A network failure ends the screen through message 3.
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                weixinPay = gson.fromJson(response.body().string(), weixinPay.class);


                // OK leads to the payment through message 2, AUTH_FAILURE leads to message 4, and
                // any other status leads to message 3; both 3 and 4 finish the activity.
                if (weixinPay.getStatus().equals("OK")) {
                    // The order number is stored in App before the payment is launched.
                    App.OrderNumber=weixinPay.getResult().getOrderNumber();
                    TLog.log("调取1" + weixinPay.getResult().getPartnerid() + "       " + weixinPay.getResult().getPrepayid() + "      "
                            );
                    Message msg = new Message();
                    msg.what = 2;

                    handler.sendMessage(msg);

                }
                else if (weixinPay.getStatus().equals("AUTH_FAILURE")) {
                    handler.sendEmptyMessage(4);
                }
                else {
                    handler.sendEmptyMessage(3);
                }


            }
         });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back event and ignores auto-repeat: it finishes this screen and
        // opens MyInformationActivity. Returning false for every key leaves the default handling
        // in place.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            Intent intent=new Intent(Pay_cost_Activity.this,MyInformationActivity.class);
            startActivity(intent);
        }
        return false;
    }
  
}
