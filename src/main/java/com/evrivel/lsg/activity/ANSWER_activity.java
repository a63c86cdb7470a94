/*
 * Shows the reward screen after a task answer: the credits earned, the team's total, a button to
 * continue to the next question and one to share an image to the WeChat timeline. Team data come
 * from a POST to getTeamDto.do, sent in onCreate and again on every onResume; the reply is parsed
 * on OkHttp's worker thread and handed to the UI through handler message 5. App static flags tie
 * it to other screens: ONE_share decides whether continuing first offers the share dialog,
 * shareAnswered and shareSucceeded switch the labels on resume, and onDestroy resets these three.
 * The incoming "key" and "id" extras are passed on unchanged to Question_Activity.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.util.Util;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

public class ANSWER_activity extends Activity {
	private OkHttpClient mOkHttpClient;
	private TextView team, integral;
	private TextView share, shareT;
	private String taskResult, taskid;
	private IWXAPI api;
	private int tcredits1;
	/**
	 * Runs on the main thread, so it is where the team label gets changed; message 5 is sent only
	 * after a getTeam reply has been parsed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 5) {

				team.setText("团队积分:" + tcredits1);
			}
		}

	};
	private String lastTaskCredits;

	protected void onDestroy() {
		super.onDestroy();
		if (mOkHttpClient!=null) {
			mOkHttpClient.clone();
		}
		// Puts the share flags back to their starting values, so a later instance's continue
		// button opens the share dialog again.
		App.shareAnswered = false;
		App.shareSucceeded = true;
		App.ONE_share = true;
	}

	protected void onResume() {
		super.onResume();
		TLog.log("onResume");
		// App.shareAnswered and App.shareSucceeded are read on every resume, so the label switches to "shared"
		// after returning from WeChat if those flags were set meanwhile.
		if (App.shareAnswered) {
			TLog.log("微信加粉2-------------------------------" + App.TaskCredit);
			// Once shareAnswered is set, App.TaskCredit replaces the credits shown at creation.
			integral.setText("+" + App.TaskCredit);
			if (App.shareSucceeded) {
				share.setText("已分享");
				share.setClickable(false);
				shareT.setText("任务分享成功！");
			}
		}
		// Since onResume also follows onCreate, a fresh screen sends two team requests; each reply
		// overwrites the label with its own credits.
		getTeam();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TLog.log("onRestart");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_question_sign);
		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
		mOkHttpClient = new OkHttpClient();
		LinearLayout back = (LinearLayout) findViewById(R.id.back2);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(ANSWER_activity.this,
						Task_list_two_Actvity.class);
				startActivity(intent);
				App.Question_Tag = true;
			}
		});
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();

		// Both values are kept only to be forwarded to Question_Activity; getExtras must not
		// return null here.
		taskResult = (String) bd.get("key");
		taskid = (String) bd.get("id");
		Button send2 = (Button) findViewById(R.id.send2);
		integral = (TextView) findViewById(R.id.integral);
		share = (TextView) findViewById(R.id.share);
		shareT = (TextView) findViewById(R.id.shareT);
		// Shows the last task credits if a team reply has already set them on this instance,
		// otherwise the global App.credits.
		if (lastTaskCredits != null) {
			integral.setText("+" + lastTaskCredits);

		} else {
			integral.setText("+" + App.credits);
		}
		team = (TextView) findViewById(R.id.team);

		getTeam();

		send2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TLog.log(App.shareSucceeded + "--------de");
				// While ONE_share is true the user picks between continuing and sharing in the
				// dialog; once it is false this button goes straight to Question_Activity with the
				// same extras and closes this screen.
				if (App.ONE_share) {
					showShareDialog();
				} else {
					Intent intent = new Intent(ANSWER_activity.this,
							Question_Activity.class);

					Bundle bd = new Bundle();

					bd.putString("key", taskResult);
					bd.putString("id", taskid);
					TLog.log(taskResult + "key---------------" + taskid);
					intent.putExtras(bd);
					startActivity(intent);
					finish();

				}

			}
		});
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TLog.log("分享");
				boolean sIsWXAppInstalledAndSupported = api
						.isWXAppInstalled()
						&& api.isWXAppSupportAPI();
				// Same share steps as shareToTimeline; both need WeChat installed and supporting
				// the API, otherwise a toast asks for it.
				if (sIsWXAppInstalledAndSupported) {
					String text = "定向广州";

					if (text == null || text.length() == 0) {
						return;
					}

					// The image must already exist at this path on external storage; if it cannot
					// be decoded the share is abandoned with a toast.
					String path = Environment.getExternalStorageDirectory()
							+ "/download_test/test.jpg";
					TLog.log(path + "---------------路径");
					WXImageObject imgObj = new WXImageObject();
					imgObj.setImagePath(path);
					// 初始化一个WXMediaMessage对象
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;

					// 设置缩略图
					Bitmap bmp = BitmapFactory.decodeFile(path);
					if (bmp != null) {
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100,
								100, true);
						bmp.recycle();
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
						// 构造一个Req
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// transaction字段用于唯一标识一个请求
						req.transaction = buildTransaction("img");
						req.message = msg;
						// App.shareSent is set just before sending so that code elsewhere can tell the
						// share came from here.
						App.shareSent = true;
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						api.sendReq(req);
					} else {
						ToastUtil.T("获取分享图片出错！");
					}

				} else {
					ToastUtil.T("请安装微信！");
				}
			}
		});

	}

	/**
	 * Builds a dialog that cannot be cancelled, so it closes only through its two choices: t1
	 * continues to Question_Activity with the task extras, t2 shares to the timeline.
	 */
	private void showShareDialog() {
		View dialogView = LayoutInflater.from(ANSWER_activity.this).inflate(
				R.layout.share, null);

		final MyDialog builder = new MyDialog(ANSWER_activity.this, 0, 0,
				dialogView, R.style.dialog);

		TextView t1 = (TextView) dialogView.findViewById(R.id.t1);
		t1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(ANSWER_activity.this,
						Question_Activity.class);

				Bundle bd = new Bundle();

				bd.putString("key", taskResult);
				bd.putString("id", taskid);
				TLog.log(taskResult + "key---------------" + taskid);
				intent.putExtras(bd);
				startActivity(intent);
				finish();
				builder.dismiss();
			}

		});
		TextView t2 = (TextView) dialogView.findViewById(R.id.t2);
		t2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only sends the share; the user stays on this screen, where onResume refreshes
				// the labels on return if the share flags were set.
				shareToTimeline();
				builder.dismiss();
			}
		});

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Shares the image at download_test/test.jpg on external storage to the WeChat timeline with a
	 * 100 by 100 thumbnail, showing a toast if WeChat is missing or the image cannot be read.
	 */
	public void shareToTimeline() {
		// 检查手机或者模拟器是否安装了微信
		boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
				&& api.isWXAppSupportAPI();
		if (sIsWXAppInstalledAndSupported) {

			String text = "定向广州";

			if (text == null || text.length() == 0) {
				return;
			}

			String path = Environment.getExternalStorageDirectory()
					+ "/download_test/test.jpg";
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(path);
			// 初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			// 设置缩略图
			Bitmap bmp = BitmapFactory
					.decodeFile(path);
			if (bmp != null) {
				 Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100,
				 true);
			 bmp.recycle();
			 msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// transaction字段用于唯一标识一个请求
				req.transaction = buildTransaction("img");
				req.message = msg;
				App.shareSent = true;

				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				// 调用api接口发送数据到微信
				api.sendReq(req);
			} else {
				ToastUtil.T("获取分享图片出错！");
			}

		} else {

			ToastUtil.T("请安装微信！");

		}
	}

	// 构造一个用于请求的唯一标识
	private String buildTransaction(final String type) {
		// For type "img" the result is "img" followed by the millisecond count; a null type gives
		// the count alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event of a press navigates; repeats from holding the key are
		// ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			Intent intent = new Intent(ANSWER_activity.this,
					Task_list_two_Actvity.class);
			startActivity(intent);
			App.Question_Tag = true;

		}
		return false;
	}

	/**
	 * Posts activityId with the Authentication header to getTeamDto.do and returns at once;
	 * results arrive later through the callback.
	 */
	public void getTeam() {

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("activityId", App.ActivityID + "");
		Request request = new Request.Builder().url(App.URL + "/getTeamDto.do")
				.post(builder.build()).addHeader("Authentication", App.result_tag).build();
		Call call = mOkHttpClient.newCall(request);
		com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {
			private int size;

			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()
						+ "-----------------onFailure2------------------");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// An error reply or a body without a result leaves the team label as it is.
				try {
					Gson gson = new Gson();
					Team teamReply = gson.fromJson(response.body().string(),
							Team.class);
					tcredits1 = teamReply.getResult().getCredits();
					// The team credits are also saved in the private "tcredits1" preferences file
					// with commit, which writes synchronously on this worker thread.
					App.context.getSharedPreferences("tcredits1", Context.MODE_PRIVATE).edit().putInt("tcredits1", tcredits1).commit();
					lastTaskCredits = teamReply.getResult().getLastTaskCredits();
					App.TNAME = teamReply.getResult().getName();
					App.routeName = teamReply.getResult().getRouteName();

					// onResponse runs on OkHttp's worker thread, so the label update is passed to
					// the main thread as message 5.
					handler.sendEmptyMessage(5);
				} catch (Exception e) {

				}
			}
		};
		call.enqueue(callback);
	}
}
