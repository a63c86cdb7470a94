/*
 * Receives the WeChat SDK's payment result, tells the app server about it and returns to
 * MyInformationActivity. The SDK calls onResp for the intent passed in onCreate or onNewIntent. A
 * success posts App.OrderNumber to the payment-success endpoint, and a general error or user
 * cancel posts it to the cancel endpoint. Both posts are fire-and-forget: their callbacks only
 * log, and the activity closes without waiting for them.
 */
package com.evrivel.lsg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.activity.MyInformationActivity;
import com.evrivel.lsg.util.TLog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	/**
	 * Created in onCreate with App.AppID and reused for every later intent.
	 */
	private IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
    	
		api = WXAPIFactory.createWXAPI(this, App.AppID);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls see the latest payment response.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		 TLog.log("开始了");
	}

	/**
	 * Only ERR_COMM, ERR_OK and ERR_USER_CANCEL are handled; any other code leaves the activity
	 * open on the pay_result layout.
	 */
	@Override
	public void onResp(BaseResp resp) {
		   TLog.log(resp.errCode+"开始了");
		  if(resp.errCode==BaseResp.ErrCode.ERR_COMM){
			  cancelOrder();
			  Intent intent = new Intent(this,MyInformationActivity.class);
				startActivity(intent);
				finish();
		  }
		  else if(resp.errCode==BaseResp.ErrCode.ERR_OK){
			  send();
			  Intent intent = new Intent(this,MyInformationActivity.class);
				startActivity(intent);
				  finish();
		  }else if(resp.errCode==BaseResp.ErrCode.ERR_USER_CANCEL){
			  cancelOrder();
			  Intent intent = new Intent(this,MyInformationActivity.class);
				startActivity(intent);
			  finish();
		  }
	}
	
	 /**
	  * App.OrderNumber must be non-null, or trim throws before any request is made. The response
	  * body is read only to log it, on OkHttp's background thread.
	  */
	 private void send() {
	        OkHttpClient mOkHttpClient = new OkHttpClient();
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("orderNumber", App.OrderNumber.trim());
            final Request request = new Request.Builder().url(App.URL + "/orderPaySuccessfull.do").post(builder.build()).addHeader("Authentication", App.result_tag).build();
	        mOkHttpClient.newCall(request).enqueue(new Callback() {
	            private int size;
	            @Override
	            public void onFailure(Request request, IOException e) {
	                TLog.log(request.body().toString() + "-----------------onFailure------------------");
	            }
	            @Override
	            public void onResponse(Response response) throws IOException {
	            	TLog.log(response.body().string());
	            }
	        });
	    }
	 /**
	  * Same form as send but aimed at /cancelOrder.do; a failure only logs, so the cancel is not
	  * retried.
	  */
	 private void cancelOrder() {
	        OkHttpClient mOkHttpClient = new OkHttpClient();
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("orderNumber", App.OrderNumber.trim());
	        final Request request = new Request.Builder().url(App.URL + "/cancelOrder.do").post(builder.build()).addHeader("Authentication", App.result_tag).build();
	        mOkHttpClient.newCall(request).enqueue(new Callback() {
	            private int size;

	            @Override
	            public void onFailure(Request request, IOException e) {
	                TLog.log(request.body().toString() + "-----------------onFailure------------------");
	            }

	            @Override
	            public void onResponse(Response response) throws IOException {
	                TLog.log(response.body().string() + "-----------------成功------------------");
	            }
	        });
	    }
}
