/*
 * Receives the WeChat SDK's answers to share and login requests and turns them into app state and
 * navigation. Each incoming intent goes both to the SDK, which calls onResp, and to handleIntent,
 * which reads it as an auth response. A successful response with no state reports a shared sign-in
 * task to the app server, and a failure marks the share as answered. A login response with state
 * "log" or "r_log" starts a chain of asynchronous steps: code to token, token to profile, profile
 * into shared preferences, then the avatar is downloaded and saved as a JPEG on background
 * threads. Results pass between threads through static App fields and through Handler message
 * codes 5 and 10.
 */
package com.evrivel.lsg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.activity.LoginActivity;
import com.evrivel.lsg.activity.RegisterActivity;
import com.evrivel.lsg.activity.Task_activity;
import com.evrivel.lsg.activity.boundActivity;
import com.evrivel.lsg.entity.shareSignTask;
import com.evrivel.lsg.entity.weixinToken;
import com.evrivel.lsg.entity.weixinUser;
import com.evrivel.lsg.util.TLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused by onNewIntent, so onNewIntent depends on onCreate having run
	 * first.
	 */
	private IWXAPI api;
	/**
	 * Set in getUserInfo's callback and read later on the download thread; message 10, which
	 * starts that download, is only sent after this field is set.
	 */
	private String url;// 头像网址
	/**
	 * Assigned by getToken and reused by getUserInfo, so getUserInfo must run after getToken has
	 * created it.
	 */
	private OkHttpClient mOkHttpClient;
	/**
	 * Only read in a log line in onResp; nothing in this class assigns it.
	 */
	private static String user = " ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.handleIntent(getIntent(), WXEntryActivity.this);

		// The same intent is parsed a second time here, so one incoming response can drive both
		// onResp and the share-task branch.
		handleIntent(getIntent());
	}

	@Override
	protected void onPause() {
		super.onPause();

		TLog.log("2222222222222222222222");
	}

	@Override
	public void onReq(BaseReq arg0) {
		TLog.log("---------------------------------");
		TLog.log("33333333333333333333333");
	}

	/**
	 * Reads the extras as a SendAuth.Resp whatever kind of request produced them. On ERR_OK with a
	 * null state it reports the share task, unless App.endTask is set, in which case it only
	 * closes. Any other code marks the share as answered but not succeeded and closes. A success
	 * that carries a state does nothing here and is left to onResp.
	 */
	private void handleIntent(Intent intent) {
		TLog.log("qqqqqqqq");
		if (intent != null) {
			TLog.log("44444444444444444444444444");
			SendAuth.Resp response = new SendAuth.Resp(intent.getExtras());

			if (response.errCode == BaseResp.ErrCode.ERR_OK) {

				String code = response.code;
				String state = response.state;
				TLog.log("ppppppppppppppppppp" + state);

				if (state == null) {
					TLog.log("ttttttttttttttt");
					if(App.endTask){
						finish();
						return;
					}
					shareSignTask();

				}

			} else {

				App.shareAnswered=true;
				App.shareSucceeded =false;
				finish();
			}

		}

	}
	/**
	 * Posts App.coordinatePointId to /shareSignTask.do with the auth header. On OkHttp's callback
	 * thread it records the outcome in App fields, then sends message 5 so the Handler closes the
	 * activity on the main thread. A network failure only logs, so message 5 is not sent and the
	 * activity stays open.
	 */
	private void shareSignTask(){
		OkHttpClient mOkHttpClient = new OkHttpClient();
		FormEncodingBuilder builder = new FormEncodingBuilder();
		SharedPreferences cp = App.context.getSharedPreferences(App.SHAREID,MODE_PRIVATE);
		String shareTaskId = cp.getString(App.SHAREID, "no");

		// Taken from the saved preference, else from App.shareTaskid, else 1; a stored " 42 " is
		// trimmed and gives 42, while a non-numeric value throws NumberFormatException here.
		int Id;
		if(shareTaskId!=null && !shareTaskId.isEmpty() && !shareTaskId.equals("no") ){
			TLog.log(shareTaskId + "------------------------------2App.shareTaskid");
			Id = Integer.parseInt(shareTaskId.trim());
		}else if(App.shareTaskid!=null && !App.shareTaskid.isEmpty() && App.shareTaskid!="" && App.shareTaskid!="null"){
			Id = Integer.parseInt(App.shareTaskid);
		}else
			Id=1;
		TLog.log(Id + "------------------------------3App.shareTaskid");
			builder.add("coordinatePointId", "" + App.coordinatePointId);
			Request request = new Request.Builder().url(App.URL + "/shareSignTask.do").post(builder.build()).addHeader("Authentication", App.result_tag).build();
			mOkHttpClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						TLog.log(request.body().toString() + "-----------------onFailure------------------");
				}

					@Override
					public void onResponse(Response response) throws IOException {
						Gson gson = new Gson();
						shareSignTask reply = null;
						// If the body is not valid JSON, reply stays null and status is null,
						// which falls into the last branch below.
						try {
							reply = gson.fromJson(response.body().string(), shareSignTask.class);
						} catch (JsonSyntaxException e) {
							// An error page is taken below as any other status.
						}
						String status = reply == null ? null : reply.getStatus();
						TLog.log(status+"-------------shareSignTask.getStatus()");
					// Only "OK" takes the credit from the reply and sets App.share.
					// "ALREADY_EXIST" and every other status fall back to App.credits and set
					// App.shareTo instead. All three branches mark the share as answered and clear
					// ONE_share.
					if ("OK".equals(status)) {
						TLog.log("微信加粉-------------------------------" + reply.getResult().getTaskCredit());
						App.TaskCredit = reply.getResult().getTaskCredit();
					   App.share=true;
						App.shareAnswered=true;
						App.ONE_share = false;
					} else if ("ALREADY_EXIST".equals(status)) {
						App.TaskCredit = App.credits;
						App.shareTo =true;
						App.shareAnswered=true;
						App.ONE_share = false;
					} else {
						App.TaskCredit = App.credits;
						App.shareAnswered=true;
						App.shareTo =true;
						App.ONE_share = false;
					}
					// The Handler was built on the main thread, so finish runs there rather than
					// on this callback thread.
					handle.sendEmptyMessage(5);
				} });
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
		handleIntent(intent);
	}

	/**
	 * Share responses close the activity, and a user cancel also opens Task_activity. A login
	 * success with state "log" or "r_log" sets LOG_SUCCESS, starts getToken and opens
	 * boundActivity at once, before any token arrives. Cancel or denial clears LOG_SUCCESS and
	 * goes back to LoginActivity or RegisterActivity, depending on App.weixin. Every path ends in
	 * finish.
	 */
	@Override
	public void onResp(BaseResp resp) {

		TLog.log("55555555555555555555555555555555555");

		if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {

			finish();
			switch (resp.errCode) {

			case BaseResp.ErrCode.ERR_OK:

				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:

				finish();
				Intent in = new Intent(WXEntryActivity.this, Task_activity.class);
				startActivity(in);
				break;
			default:
				break;
			}

		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			Intent intent;

			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:

				if (((SendAuth.Resp) resp).state.equals("log")
						|| ((SendAuth.Resp) resp).state.equals("r_log")) {

					String code = ((SendAuth.Resp) resp).code;
					App.LOG_SUCCESS = true;
					getToken(code);
					TLog.log("             conde  user " + user + "" + ((SendAuth.Resp) resp).state);

					Intent i = new Intent(WXEntryActivity.this, boundActivity.class);
					startActivity(i);
				}

				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:

				App.LOG_SUCCESS = false;
				TLog.log("6666666666666666666666");
				// Any App.weixin value other than "log" or "r_log" opens no screen, so the
				// activity simply closes.
				if (App.weixin.equals("log")) {
					intent = new Intent(WXEntryActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (App.weixin.equals("r_log")) {
					intent = new Intent(WXEntryActivity.this, RegisterActivity.class);
					startActivity(intent);
				}
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:

				App.LOG_SUCCESS = false;
				if (App.weixin.equals("log")) {
					intent = new Intent(WXEntryActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (App.weixin.equals("r_log")) {
					intent = new Intent(WXEntryActivity.this, RegisterActivity.class);
					startActivity(intent);
				}

				break;
			default:
				break;
			}

		}
		TLog.log("8888888888888888888888888888");

		finish();

	}

	/**
	 * Exchanges the authorization code for an access token and openid, then chains getUserInfo
	 * from the callback. Any exception, including a null token object from an empty body, ends the
	 * chain with nothing saved. getUserInfo only enqueues, so App.openid is set straight after,
	 * possibly before the profile arrives.
	 */
	private void getToken(String code) {
		mOkHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET"
						+ "&code=" + code + "&grant_type=authorization_code")
				.build();

		Call call = mOkHttpClient.newCall(request);

		call.enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException arg1) {
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String json = response.body().string();

					Gson gson = new Gson();
					weixinToken token_info = gson.fromJson(json, weixinToken.class);

					getUserInfo(token_info.getAccess_token(), token_info.getOpenid());

					App.openid = token_info.getOpenid();
				} catch (Exception e) {
					// An error page or an empty body: the login goes no further, as on a failure.
				}

			}

		});

	}

	/**
	 * Fetches the profile and stores the nickname under "username" in the "weixin" preferences. It
	 * stores the avatar URL and openid in the "user" preferences and copies the URL into App.url
	 * and App.HeadimgurL. It then sends message 10 to start the avatar download.
	 */
	private void getUserInfo(String token, String openID) {
		Request request = new Request.Builder()
				.url("https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openID).build();

		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override

			public void onFailure(Request arg0, IOException arg1) {
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String json = response.body().string();
					Gson gson = new Gson();
					weixinUser userInfo = gson.fromJson(json, weixinUser.class);
				
					 url = userInfo.getHeadimgurl();// 头像网址
					// Deletes each backslash-slash pair; a URL with no backslash passes through
					// unchanged.
					url = url.replace("\\/", "");

					App.url = url;
					System.out.println(json + " ---------------");
					SharedPreferences sp = App.context.getSharedPreferences("user", MODE_PRIVATE);
					SharedPreferences cp = App.context.getSharedPreferences("weixin", MODE_PRIVATE);
					SharedPreferences.Editor editor = cp.edit();
					TLog.log(userInfo.getNickname()+"------------------微信名字" + url);
					editor.remove("");
					editor.putString("username", userInfo.getNickname());

					// sp中存入neicun

					SharedPreferences.Editor userEditor = sp.edit();
					// Within one editor the later put overrides these removals, so each key ends
					// up holding the new value.
					userEditor.remove("Headimgurl");
					userEditor.remove("openid");
					userEditor.putString("Headimgurl", url);

					App.HeadimgurL =url;
					userEditor.putString("openid", userInfo.getOpenid());


					// commit writes synchronously, so both preference files are on disk before
					// message 10 starts the download.
					userEditor.commit();
					editor.commit();

					App.LOG_SUCCESS = true;
					handle.sendEmptyMessage(10);
				} catch (Exception e) {
					// An error page or an empty body: the login goes no further, as on a failure.
				}

			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOkHttpClient != null) {

			mOkHttpClient.clone();
		}
	}

	/**
	 * Built during construction, so it runs on the main thread's looper. Code 1 shows msg.obj as a
	 * toast, 5 closes the activity, and 10 starts connectNet on a new thread, because network I/O
	 * is not allowed on the main thread.
	 */
	Handler handle = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {

				String s = (String) msg.obj;
				// 弹出Toast
				Toast.makeText(getApplicationContext(), s + "           ---", Toast.LENGTH_SHORT).show();
			}
			if(msg.what==5){

                finish();
			}
			if (msg.what == 10) {
				// 获取头像bitmap, 调用保存为文件的方法
				new Thread(connectNet).start();

			}

		};

	};

	/**
	 * Written on the connectNet thread and read on the save thread, which is only started after
	 * the write.
	 */
	private Bitmap mBitmap;
	/**
	 * Computed once at class load: a "wx" folder under external storage.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/wx/";

	/**
	 * Fetches the avatar twice: getImage's bytes only decide whether to go on, and the bitmap is
	 * decoded from a second request through getImageStream. If decoding gives null, nothing is
	 * saved.
	 */
	private Runnable connectNet = new Runnable() {

		@Override
		public void run() {
			try {
				byte[] data = getImage(url);

				if (data != null) {

					mBitmap = BitmapFactory.decodeStream(getImageStream(url));

					// 保存到sdcard

					if (mBitmap != null) {
						new Thread(saveFileRunnable).start();
					}
					TLog.log("下载成功");
				} else {

					TLog.log("下载错误");

				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};
	/**
	 * Every login writes the same file name, so the previous avatar is overwritten.
	 */
	private String mFileName = "wx.jpg";

	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				saveFile(mBitmap, mFileName);
				TLog.log("wx保存成功");

			} catch (IOException e) {
				TLog.log("wx保存失败");

				e.printStackTrace();

			}
		}

	};

	/**
	 * mkdir creates only the last folder level; the bitmap is written as JPEG at quality 80.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * Copies at most 1024 bytes per read until read returns -1, so a 2500-byte body takes at least
	 * three reads. Both streams are closed before the bytes are returned.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();

		return outStream.toByteArray();
	}

	/**
	 * Only a 5-second connect timeout is set. getInputStream runs before the status check, and
	 * HttpURLConnection throws there for status 400 and above, so only other non-200 codes return
	 * null.
	 */
	public byte[] getImage(String imagepath) throws Exception {
		URL url = new URL(imagepath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		TLog.log(conn.getResponseCode()+"------code");
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

			return readStream(inStream);
		}

		return null;
	}

	/**
	 * The open stream is handed to BitmapFactory by the caller; any status other than 200 gives
	 * null.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}

}
