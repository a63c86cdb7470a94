/*
 * The settings screen links its rows to feedback, about, version check and logout. The version
 * check posts the login token to the server and compares the returned version with the installed
 * versionName. If they differ, the user can start a background thread that streams the APK into
 * the app's external files directory. That thread posts progress and completion to the handler,
 * which launches the package installer. Logout posts to the server and, on "OK", clears login
 * state and several stored preferences, then restarts MainApp. OkHttp callbacks and the download
 * thread run off the main thread and send UI work to the handler as message codes.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.AppUpdate;
import com.evrivel.lsg.entity.finish;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.MyDialog;
import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

//设置界面
public class SettingsActivity extends Activity {

	private RelativeLayout about;
	/**
	 * Shared progress dialog. It is created when the user confirms an update (or in callBack's
	 * onStart) and dismissed by handler codes 3 and DOWN_OVER.
	 */
	private ProgressDialog dialog;
	/**
	 * Set by loadVersion's response only when the versions differ. It must be set before the
	 * downloadApk thread reads it.
	 */
	String downloadUrl;
	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity, the
	 * main thread. Codes: 1 server error, 2 up to date, 3 download failed, 4 update available,
	 * DOWN_UPDATE progress, DOWN_OVER finished.
	 */
	Handler handler = new Handler() {// 已是最新版本弹出Toast信息,否则弹框提示更新;并处理下载进度
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(SettingsActivity.this, "系统异常", Toast.LENGTH_SHORT)
						.show();
			}
			if (msg.what == 2) {

				Toast.makeText(SettingsActivity.this, "已经是最新版本",
						Toast.LENGTH_SHORT).show();

			}
			if (msg.what == 3) {
				// Dismisses the progress dialog that was opened when the download began.
				dialog.dismiss();
				Toast.makeText(SettingsActivity.this, "下载失败",
						Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 4) {
				showUpdateDialog();

			}
			if (msg.what == DOWN_UPDATE) {
				// progress is written by the download thread just before this message is sent. The
				// dialog max is 100 here, so the value is a percent.
				dialog.setProgress(progress);
			}// 更新下载
			if (msg.what == DOWN_OVER) {// 下载完成

				dialog.dismiss();
				// Also makes the download loop's while-condition false.
				interceptFlag = true;
				String apkName = "lsg";
				// Must match the path downloadApk writes, externalFilesDir + "/lsg/lsg.apk", or
				// the installer gets a missing file.
				String tmpPath = getExternalFilesDir(null) + "/" + "lsg";
				String completePath = tmpPath + "/" + apkName + ".apk";
				File apkfile = new File(completePath);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkfile),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	};
	/**
	 * Created in onCreate and shared by loadVersion and the logout request.
	 */
	private OkHttpClient mOkHttpClient;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOkHttpClient != null) {
			mOkHttpClient.clone();
		}
	}

	/**
	 * Reads versionName from the installed package info. The same string is shown in the version
	 * label and compared against the server's version in loadVersion.
	 */
	public String getVersionName() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = packageInfo.versionName;
		return versionName;
	}

	/**
	 * Inflates the download layout. t1 only closes the dialog. t2 opens a horizontal 0–100
	 * progress dialog, resets interceptFlag and starts the downloadApk thread on a new Thread.
	 */
	private void showUpdateDialog() {// 弹框提示是否更新的dialog
		View v = LayoutInflater.from(this).inflate(R.layout.download, null);
		final MyDialog builder = new MyDialog(this, 0, 0, v, R.style.dialog);
		TextView t1 = (TextView) v.findViewById(R.id.t1);
		t1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		final TextView t2 = (TextView) v.findViewById(R.id.t2);
		t2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(SettingsActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
				dialog.setMax(100);
				dialog.show();

				// Must be false before the thread starts. The loop is a do-while, so with the flag
				// still true it would write one 1024-byte chunk and stop.
				interceptFlag = false;
				Thread thread = new Thread(downloadApk);// 开启线程下载更新apk
				thread.start();

				builder.dismiss();
			}
		});

		// Not cancelable, so the user must choose t1 or t2 to close it.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		LinearLayout back = (LinearLayout) findViewById(R.id.back2);
		mOkHttpClient = new OkHttpClient();
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView version = (TextView) findViewById(R.id.version);// app版本显示
		String versionName = getVersionName();
		version.setText("乐世狗V" + versionName);
		RelativeLayout fk = (RelativeLayout) findViewById(R.id.fk);
		fk.setOnClickListener(new View.OnClickListener() {// 意见反馈

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingsActivity.this,
								Feedback.class);
						startActivity(intent);
					}
				});
		RelativeLayout jc = (RelativeLayout) findViewById(R.id.jc);// 版本检测
		jc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The check needs a logged-in user with a non-empty token, because loadVersion
				// sends App.result_tag as the Authentication header.
				if (App.LOG_SUCCESS && !App.result_tag.isEmpty()) {// 判断用户是否已经登录
					loadVersion();// 版本检测
				} else {
					Toast.makeText(SettingsActivity.this, "请登录", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {// 关于

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		final TextView fins = (TextView) findViewById(R.id.fins);// 注销我的账号
		fins.setOnClickListener(new View.OnClickListener() {// 退出登录

					@Override
					public void onClick(View v) {
						// Logout runs only with a token and an active login; otherwise a toast is
						// shown.
						if (App.result_tag != null && App.LOG_SUCCESS) {
							// The form body is empty. The server gets the session only from the
							// Authentication header.
							FormEncodingBuilder builder = new FormEncodingBuilder();

							final Request request = new Request.Builder()
									.url(App.URL + "/out.do")
									.post(builder.build())
									.addHeader("Authentication",
											App.result_tag).build();
							Callback callback = new Callback() {
								@Override
								public void onFailure(Request request,
										IOException e) {
									TLog.log(request.body().toString()
											+ "-----------------onFailure------------------");
								}

								@Override
								public void onResponse(Response response)
										throws IOException {
									Gson gson = new Gson();
									finish reply = gson.fromJson(response
											.body().string(), finish.class);
									// "OK" clears local state, "SYS_ERROR" posts handler code 1,
									// and any other status is ignored.
									if (reply.getStatus().equals("OK")) {
										App.LOG_SUCCESS = false;
										App.result_tag = "";// 退出登录
										SharedPreferences log = App.context
												.getSharedPreferences(
														App.LOG_key,
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = log
												.edit();
										editor.remove("username");
										editor.remove(App.LOG_key);
										// commit writes synchronously. This callback already runs
										// on an OkHttp background thread.
										editor.commit();
										SharedPreferences share = getSharedPreferences(
												"user",
												Context.MODE_PRIVATE);// 个人信息
										SharedPreferences.Editor ed = share
												.edit();
										ed.remove("Headimgurl");// 删除用户头像
										ed.commit();
										SharedPreferences shares = App.context
												.getSharedPreferences(
														"uri",
														Context.MODE_PRIVATE);// 个人信息
										SharedPreferences.Editor edi = shares
												.edit();
										edi.remove("uri");// 删除uri
										edi.commit();
										SharedPreferences share2 = getSharedPreferences(
												"weixin",
												Context.MODE_PRIVATE);
										// The returned value is not used; the key is removed just
										// below.
										share2.getString("username", "");
										SharedPreferences.Editor wxed = share2
												.edit();
										wxed.remove("username");
										wxed.commit();
										// 退出登录完成后需要清除用户存储在客户端的部分信息
										SharedPreferences sp = getSharedPreferences(
												"user_information",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor sped = sp
												.edit();
										sped.remove("headImgUrl");// 删除头像信息
										sped.commit();
										SharedPreferences shared = App.context
												.getSharedPreferences(
														App.taskbar,
														Context.MODE_PRIVATE);
										SharedPreferences.Editor ss = shared
												.edit();
										ss.remove(App.taskbar);
										ss.commit();// 删除我的标签用户信息
										SharedPreferences sginshare = App.context
												.getSharedPreferences(
														"sgin",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor signed = sginshare
												.edit();
										signed.remove("sgin");
										signed.commit();
										// Finishes the existing MainApp through its static
										// instance and starts a new one, so the main screen is
										// rebuilt after logout.
										MainApp.instance.finish();
										Intent intent = new Intent(
												SettingsActivity.this,
												MainApp.class);
										startActivity(intent);
										SettingsActivity.this.finish();
									} else if (reply.getStatus().equals(
											"SYS_ERROR")) {
										handler.sendEmptyMessage(1);
									}
								}
							};

							Call call = mOkHttpClient.newCall(request);
							call.enqueue(callback);
						} else {
							ToastUtil.T("未登录");
						}

					}
				});
	}

	/**
	 * Posts deviceTypeStr=ANDROID with the token. The response is parsed as AppUpdate on OkHttp's
	 * thread, and the outcome goes to the handler as code 2 or 4.
	 */
	private void loadVersion() {// 版本检测
		FormEncodingBuilder builder = new FormEncodingBuilder();
		TLog.log(App.ActivityID + "---ActivityID");
		builder.add("deviceTypeStr", "ANDROID");
		final Request request = new Request.Builder()
				.url(App.URL + "/checkAppUpdate.do").post(builder.build())
				.addHeader("Authentication", App.result_tag).build();
		Callback callback = new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()
						+ "-----------------onFailure------------------");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Gson gson = new Gson();
				AppUpdate up = gson.fromJson(response.body().string(),
						AppUpdate.class);
				String currentVersion = getVersionName();
				TLog.log(up.getResult().getVersion() + "----------------subs   "
						+ currentVersion);
				// Plain string equality after trimming only the server value. Server "1.2.0 "
				// matches installed "1.2.0", but "1.2" against "1.2.0" counts as different and
				// offers an update, whichever is newer.
				if (up.getResult().getVersion().trim().equals(currentVersion)) {
					TLog.log("进来");
					handler.sendEmptyMessage(2);
				} else {
					// Stored before code 4 is sent, so the dialog's download thread sees it.
					downloadUrl = up.getResult().getDownloadUrl();// 版本更新地址
					TLog.log(downloadUrl + "-------------dowm");
					handler.sendEmptyMessage(4);
				}
			}
		};

		Call call = mOkHttpClient.newCall(request);
		call.enqueue(callback);
	}

	/**
	 * Downloads with FinalHttp to externalFilesDir + "/lsg.apk", a different path from
	 * downloadApk's. Any old file there is deleted first, and callBak() must run before download
	 * so callBack is not null.
	 */
	private void showProgressDialog(String downUrl) {
		String target = getExternalFilesDir(null)
				.getAbsolutePath() + "/lsg.apk";
		File file = new File(target);
		if (file.exists()) {
			file.delete();
		}
		FinalHttp fh = new FinalHttp();
		callBak();
		fh.download(downUrl, target, callBack);
	}

	// 设置进度条
	private AjaxCallBack<File> callBack;

	/**
	 * Builds the AjaxCallBack. It shows its own progress dialog on start, reports byte progress,
	 * posts code 3 on failure and opens the installer on success.
	 */
	private void callBak() {

		callBack = new AjaxCallBack<File>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {

				super.onFailure(t, errorNo, strMsg);
				handler.sendEmptyMessage(3);
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
				// The first (0) and last (current == count) reports leave the dialog alone; only
				// the reports in between move the bar.
				if (current == count) {
					// 下载完成
				} else if (current == 0) {
					// 开始
				} else {
					int progress = (int) ((float) current / count * 100);

					// Here the bar uses raw byte counts, unlike the percent scale the handler
					// uses.
					dialog.setMax((int) count);
					dialog.setProgress((int) current);

				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onStart() {
				super.onStart();
				dialog = new ProgressDialog(SettingsActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
				dialog.show();

			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);

				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(Uri.fromFile(t),
						"application/vnd.android.package-archive");
				// Opened with request code 7, through startActivityForResult.
				startActivityForResult(intent, 7);
			}

		};
	}

	/**
	 * Percent written by downloadApk's thread and read by the handler on DOWN_UPDATE.
	 */
	int progress;

	/**
	 * Handler codes for download progress and completion. They are kept apart from codes 1–4.
	 */
	int DOWN_UPDATE = 7;
	int DOWN_OVER = 8;

	/**
	 * Stop flag for downloadApk's loop. It is cleared when the user confirms the update and set
	 * when the handler gets DOWN_OVER.
	 */
	private boolean interceptFlag = false;

	/**
	 * Runs on its own thread. It streams downloadUrl into externalFilesDir/lsg/lsg.apk in
	 * 1024-byte chunks, posting DOWN_UPDATE after each read and DOWN_OVER at end of stream.
	 */
	Runnable downloadApk = new Runnable() {

		@Override
		public void run() {
			try {
				URL url = new URL(downloadUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// The Content-Length header, used as the denominator for the percent.
				int length = conn.getContentLength();
				TLog.log(conn.getResponseCode() + "-----------------------code");
				InputStream is = conn.getInputStream();

				// The subdirectory is created before the output file is opened, so
				// FileOutputStream can create lsg.apk inside it.
				File file = new File(getExternalFilesDir(null) + "/lsg/");
				if (!file.exists()) {
					file.mkdir();
				}
				String apkPath = getExternalFilesDir(null) + "/lsg/lsg.apk";
				File apkFile = new File(apkPath);
				FileOutputStream fos = new FileOutputStream(apkFile);

				int count = 0;
				byte buf[] = new byte[1024];
				int numread;
				do {
					numread = is.read(buf);
					count += numread;
					// For example, with length 2048 the first full 1024-byte read gives
					// (1024/2048)*100 = 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					handler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream. That chunk is not written; DOWN_OVER makes
					// the handler launch the installer, and the loop exits.
					if (numread <= 0) {
						// 下载完成通知安装
						handler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// interceptFlag 置位后停止下载

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Both URL and I/O failures post code 3, which closes the progress dialog and
				// shows the failure toast.
				handler.sendEmptyMessage(3);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}
	};
}
