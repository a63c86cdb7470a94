/*
 * Shows a task screen whose text, id and credits come from App fields, and lets the user share an
 * image to the WeChat timeline, go on to CaptureActivity, or skip the task on the server. At
 * creation it posts to getCoordinateShareAndAd.do. An OK reply stores share and ad data in App
 * and, through handler message 15, starts a background download of the share image. A second
 * thread, started by message 10, saves that bitmap as download_test/test.jpg on external storage,
 * the file both share paths read. getTeam posts to getTeamDto.do on create and on each resume, its
 * reply reaching the team label through message 5, while skip's reply chooses the next screen.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.CoordSA;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.util.Util;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Task_activity extends Activity {

	/**
	 * Created in onCreate before the first request; getCoordinateShareAndAd, getTeam and skip all
	 * enqueue on it, so it must be set before any of them runs.
	 */
	private OkHttpClient mOkHttpClient;

	private Bitmap thumbBitmap;
	private String taskResult;
	private String taskid;
	private String credits;
	private String lastTaskCredits;

	private TextView integral;
	private TextView share, shareT;
	private ImageView resultImage;
	private RelativeLayout rootLayout;

	/**
	 * Written by the getTeam callback on a network thread and shown on the main thread only when
	 * message 5 arrives.
	 */
	private int tcredits1;
	private TextView team;
	private TextView tv_text;
	private boolean coorLastTask;
	/**
	 * Assigned by connectNet after decoding and read by saveFileRunnable; message 10 is sent only
	 * after the assignment, which orders the save after the decode.
	 */
	private Bitmap mBitmap;
	
	/**
	 * Built on the main thread without a Looper argument, so messages run there; network threads
	 * use it to touch views: 5 shows the team score, 10 starts saving the downloaded image, 15
	 * starts the download, 12 toasts msg.obj as text and 1 shows a fixed error toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(Task_activity.this, "系统错误", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 5) {
				team.setText("团队积分:" + tcredits1);
			}
			if(msg.what ==10) {
				new Thread(saveFileRunnable).start();
			}
			if (msg.what ==15) {
				getShareImage();
			}
			if (msg.what ==12) {
				String str = (String) msg.obj;
				Toast.makeText(Task_activity.this, str, Toast.LENGTH_SHORT).show();
				
			}						
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		TLog.log("onResume" + App.share + App.shareTo);
		// App.shareAnswered and App.shareSucceeded are reset in onDestroy. This block only reflects a share
		// result that arrives while this instance is alive, for example after returning from
		// WeChat.
		if (App.shareAnswered) {
			TLog.log("微信加粉2"+"-------------------------------"+App.TaskCredit);
			// Replaces the credits shown by onCreate with App.TaskCredit once a share answer is
			// known.
			integral.setText("+"+App.TaskCredit);
			if (App.shareSucceeded) {
				share.setText("已分享");
				share.setClickable(false);
				shareT.setText("任务分享成功！");
			}
		}
		// Refreshes the team score each time the activity returns to the foreground.
		getTeam();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TLog.log("onRestart" + App.share + App.shareTo);
	}

	/**
	 * With ALBUM_PATH this makes download_test/test.jpg, the same path both share paths read, so
	 * changing one side needs the other.
	 */
	private String mFileName = "test.jpg";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both share paths use this handle to check for WeChat and to send requests.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		TLog.log(App.share + "-----------成功标示");
		setContentView(R.layout.activity_task_sign);
		mOkHttpClient = new OkHttpClient();
		integral = (TextView) findViewById(R.id.integral);
		shareT = (TextView) findViewById(R.id.shareT);
		// Must stay after the client is created, since it enqueues on mOkHttpClient; it begins the
		// chain that writes the share image file.
		getCoordinateShareAndAd();
		taskResult = App.taskResult;
		taskid = App.Taskid;
		// Kept as text because it goes to CaptureActivity as a string extra.
		credits = App.credits + "";
		if (lastTaskCredits != null ) {
			integral.setText("+"+lastTaskCredits);
		}else {
			integral.setText("+"+App.credits);	
		}
		share = (TextView) findViewById(R.id.share);
		team = (TextView) findViewById(R.id.team);
		tv_text = (TextView) findViewById(R.id.tv_text);
		tv_text.setText(App.taskText);
		Button completeButton = (Button) findViewById(R.id.complete);
		Button fins = (Button) findViewById(R.id.fins);
		resultImage = (ImageView) findViewById(R.id.rr1);
		ImageView back = (ImageView) findViewById(R.id.back);
		// Finishes and opens the task list like the back key, but without setting
		// App.Question_Tag.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				Intent intent = new Intent(Task_activity.this, Task_list_two_Actvity.class);
				startActivity(intent);
			}
		});
		fins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSkipDialog();
			}
		});
		getTeam();
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TLog.log("分享");
				// Sharing needs WeChat installed and supporting the API; otherwise a toast is
				// shown and nothing is sent.
				boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
				if (sIsWXAppInstalledAndSupported) {
					String text = "定向广州";

					if (text == null || text.length() == 0) {
						return ;
					}
					// 图片
					String path = Environment.getExternalStorageDirectory()+"/download_test/test.jpg" ;
					TLog.log(path+"------------------路径");					
					WXImageObject imgObj = new WXImageObject();
					imgObj.setImagePath(path);// 要分享图片的本地路径

					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					// set message thumbnail
					Bitmap bmp = BitmapFactory.decodeFile(path);
					if (bmp != null) {
						// The thumbnail is forced to 100 by 100 pixels whatever the source aspect
						// ratio.
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						// App.shareSent is set just before sending so that the code handling the WeChat
						// response can tell this share apart.
						App.shareSent = true;
						// The timeline scene posts to the user's feed rather than to a single
						// chat.
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						api.sendReq(req);
					} else {
						ToastUtil.T("获取图片出错");
					}
				} else {
					ToastUtil.T("请安装微信！");
				}
			}
		});

		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  // App.ONE_share decides whether a share dialog is offered first; onDestroy sets
				  // it back to true.
				  if (App.ONE_share) {
					  showShareDialog();
				  }else {
					// The activity finishes after starting CaptureActivity, so it is removed from
					// the back stack.
					Intent intent = new Intent(Task_activity.this, CaptureActivity.class);
						Bundle bd = new Bundle();
						bd.putString("key", "true");//打卡
						bd.putString("id", "" + (taskid));
						bd.putString("credits", credits);
						intent.putExtras(bd);
						startActivity(intent);
						finish();
				}	
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event acts; repeats from a held key are ignored. False is
		// returned for every key, so no event is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			Intent intent = new Intent(Task_activity.this, Task_list_two_Actvity.class);
			startActivity(intent);
			App.Question_Tag = true;
		}
		return false;
	}
	// 跳过签到
	private void showSkipDialog() {
		// t1 just closes the dialog; t2 calls skip with the current task id. It is not cancelable,
		// so one of the two must be tapped.
		View dialogView = LayoutInflater.from(Task_activity.this).inflate(R.layout.skip, null);
		// 自定义样式Dialog
		final MyDialog builder = new MyDialog(Task_activity.this, 0, 0, dialogView, R.style.dialog);
		TextView t1 = (TextView) dialogView.findViewById(R.id.t1);
		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
		TextView t2 = (TextView) dialogView.findViewById(R.id.t2);
		t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				skip(taskid);
				builder.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	/**
	 * Set in onCreate and null before it, so shareToTimeline needs onCreate to have run.
	 */
	private IWXAPI api;

	/**
	 * Runs the same steps as the share button's listener: reads the saved test.jpg, attaches a 100
	 * by 100 thumbnail, sets App.shareSent and sends to the timeline. Called from the share
	 * dialog's t2.
	 */
	public void shareToTimeline() {
		boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
		if (sIsWXAppInstalledAndSupported) {
			String text = "定向广州";

			if (text == null || text.length() == 0) {
				return;
			}
			// 图片
			String path = Environment.getExternalStorageDirectory()+"/download_test/test.jpg" ;
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(path);// 要分享图片的本地路径

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// set message thumbnail
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp != null) {
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				App.shareSent = true;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} else {
				ToastUtil.T("获取图片出错");
			}
		} else {
			ToastUtil.T("请安装微信！");
		}
	}

	/**
	 * t1 goes straight to CaptureActivity with the same extras as the complete button; t2 shares
	 * and keeps this screen open. Not cancelable, so one choice must be tapped.
	 */
	private void showShareDialog() {
		View dialogView = LayoutInflater.from(Task_activity.this).inflate(R.layout.share, null);
		final MyDialog builder = new MyDialog(Task_activity.this, 0, 0, dialogView, R.style.dialog);
		TextView t1 = (TextView) dialogView.findViewById(R.id.t1);
		t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Task_activity.this, CaptureActivity.class);
				Bundle bd = new Bundle();
				bd.putString("key", "true");//打卡
				bd.putString("id", "" + (taskid));
				bd.putString("credits", credits);
				intent.putExtras(bd);
				startActivity(intent);
				finish();
				builder.dismiss();
			}
		});
		TextView t2 = (TextView) dialogView.findViewById(R.id.t2);
		t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareToTimeline();
				builder.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Posts a SKIP answer for the trimmed task id with a fixed answerResult. A status of
	 * ALREADY_EXIST opens Task_end; any other status returns to the task list, and both finish
	 * this activity. A failed request is only logged, so the user stays here.
	 */
	private void skip(String id) {
		FormEncodingBuilder builder = new FormEncodingBuilder();
		TLog.log(App.ActivityID + "---ActivityID");
		builder.add("taskId", id.trim());
		builder.add("answerResult", "123456");
		builder.add("answerTypeStr", "SKIP");
		Request request = new Request.Builder()
											.url(App.URL + "/userCommitTask.do")
											.post(builder.build())
											.addHeader("Authentication", App.result_tag)
											.build();
		mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString() + "-----------------onFailure------------------");
			}

			public void onResponse(Response response) throws IOException {
				Gson gson = new Gson();
				// Runs on OkHttp's background thread, as do the other callbacks here.
				OnResponse onResponse = gson.fromJson(response.body().string(), OnResponse.class);
				TLog.log(onResponse.getStatus().toString() + "               onResponse.getStatus().toString()11111111111111111111111111111111111111");
				if (onResponse.getStatus().equals("ALREADY_EXIST")) {
					finish();
					Intent intent = new Intent(Task_activity.this, Task_end.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Task_activity.this, Task_list_two_Actvity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOkHttpClient!=null) {

			mOkHttpClient.clone();
		}
		// Leaves shareAnswered false, shareSucceeded true and ONE_share true, so the next instance
		// ignores an older share answer and offers the share dialog again.
		App.shareAnswered = false;
		App.shareSucceeded = true;
		App.ONE_share = true;
	}

	/**
	 * Appends the current millisecond time to the type for a distinct transaction id; "img" at
	 * 12345 ms gives "img12345", and a null type gives just "12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	// 图片下载
	  public void getShareImage() {
		// Called from message 15 on the main thread; the download runs on a new thread because
		// Android does not allow network access on the main thread.
		TLog.log("开始下载");
		  new Thread(connectNet).start();
	    }
	    private Runnable connectNet = new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // The image URL is App.URL followed by the relative path stored by
	                // getCoordinateShareAndAd.
	                String filePath = App.URL + App.shareImgUrl;
	                TLog.log(App.URL + App.shareImgUrl + "----------");
	                byte[] data = getImage(filePath);
	                if (data != null) {
	                    TLog.log("下载成功");
	                    mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);// bitmap
	                    // Saving is passed back through the handler, which starts another thread
	                    // for the file write.
	                    handler.sendEmptyMessage(10);
	                } else {
	                    TLog.log("下载错误");
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    };

	    private Runnable saveFileRunnable = new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // mBitmap stays null if decoding failed or no download has happened; then only
	                // a log line is written.
	                if (mBitmap != null) {
	                    saveFile(mBitmap, mFileName);
	                    TLog.log("保存成功");
	                } else {
	                    TLog.log("为空");
	                }
	            } catch (IOException e) {
	            	TLog.log("保存失败");
	                e.printStackTrace();
	            }
	        };
	    };

		/**
		 * Built once at class load from the external storage root; the trailing slash lets a file
		 * name be appended directly.
		 */
		private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/download_test/";

		public void saveFile(Bitmap bm, String fileName) throws IOException {
			File dirFile = new File(ALBUM_PATH);
			if (!dirFile.exists()) {
				// mkdir creates only this last folder, which is enough because its parent is the
				// storage root.
				dirFile.mkdir();
			}
			File myCaptureFile = new File(ALBUM_PATH + fileName);
			// FileOutputStream replaces any existing test.jpg with the new image.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
				// JPEG quality 80; the finally block closes the stream even if compress or flush
				// throws, and the IOException reaches saveFileRunnable, which logs it.
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		}

		public void getTeam() {
			FormEncodingBuilder builder = new FormEncodingBuilder();
			// The team is looked up by App.ActivityID, sent with the same Authentication header as
			// the other requests.
			builder.add("activityId", "" + App.ActivityID);
			Request request = new Request.Builder()
												.url(App.URL + "/getTeamDto.do")
												.post(builder.build())
												.addHeader("Authentication", App.result_tag)
												.build();
			mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				public void onFailure(Request request, IOException e) {
					TLog.log(request.body().toString() + "-----------------onFailure2------------------");
				}
				private int  size;
				public void onResponse(Response response) throws IOException {
					Gson gson = new Gson();
					Team teamReply = gson.fromJson(response.body().string(), Team.class);
					// Gson returns null for an empty body, in which case nothing changes.
					if (teamReply == null) {
						return;
					}
					// Only an OK status updates fields and the label; other statuses leave the
					// team score as it was.
					if (teamReply.getStatus().equals("OK")) {
						tcredits1 = teamReply.getResult().getCredits();
						lastTaskCredits = teamReply.getResult().getLastTaskCredits();
						App.TNAME = teamReply.getResult().getName();
						App.routeName = teamReply.getResult().getRouteName();	
						handler.sendEmptyMessage(5);
					
						}
				}
			});
		}
		/**
		 * Plain GET with a 5 second connect timeout; the body is returned only for HTTP 200,
		 * otherwise null, and exceptions reach connectNet's catch.
		 */
		public byte[] getImage(String path) throws Exception {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			InputStream inStream = conn.getInputStream();
			TLog.log(conn.getResponseCode() + "------code");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(inStream);
			}
			return null;
		}

		public byte[] readStream(InputStream inStream) throws Exception {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Copies in chunks of at most 1024 bytes until read returns -1; a 2500-byte body could
			// arrive as 1024, 1024 and 452. Both streams are closed before the bytes are returned.
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			return outStream.toByteArray();
		}
		
		public void getCoordinateShareAndAd() {

			FormEncodingBuilder builder = new FormEncodingBuilder();
			TLog.log(App.pointIndex + "---coordinatePointId");
			// The share and ad settings are keyed by App.coordinatePointId.
			builder.add("coordinatePointId", App.coordinatePointId + "");
			Request request = new Request.Builder()
												.url(App.URL + "/getCoordinateShareAndAd.do")
												.post(builder.build())
												.addHeader("Authentication", App.result_tag)
												.build();
			mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				public void onFailure(Request request, IOException e) {
					TLog.log(request.body().toString() + "-----------------onFailure------------------");
				}

				public void onResponse(Response response) throws IOException {
					Gson gson = new Gson();
					CoordSA shareAndAd = gson.fromJson(response.body().string(), CoordSA.class);
					// On any other status the App share fields stay as they were and no download
					// starts, so sharing reads whatever test.jpg already exists.
					if (shareAndAd.getStatus().equals("OK")) {
						App.adImgUrl = shareAndAd.getResult().getAdImgUrl();
						App.adText = shareAndAd.getResult().getAdText();
						App.adStayTime = shareAndAd.getResult().getAdStayTime();
						App.shareCredits = shareAndAd.getResult().getShareCredits();
						App.shareImgUrl = shareAndAd.getResult().getShareImgUrl();
						TLog.log(App.shareImgUrl+" ------------ App.shareImgUrl");
						// Sent after shareImgUrl is stored, so the download started by message 15
						// uses the new path.
						handler.sendEmptyMessage(15);
				}
			  }
			});

		}
}
