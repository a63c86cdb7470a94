/*
 * Binds a WeChat identity to an existing account, then lets the user set a nickname and a head
 * portrait. On creation it posts the account and password from the launching Intent, plus the
 * stored openid, to wxBindLogin.do. On an OK status it stores the returned token in two preference
 * files and in App.result_tag, and handler code 20 then starts an upload of a portrait file from
 * external storage. Tapping the portrait opens an image picker; the chosen bitmap is written as a
 * JPEG to private storage and uploaded on a worker thread, and the returned path is redrawn
 * through handler codes 15 and 2. Network callbacks and worker threads reach the UI only through
 * the two Handler fields, keyed by message codes.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.MainApp;
import com.evrivel.lsg.R;
import com.evrivel.lsg.entity.ImageURL;
import com.evrivel.lsg.entity.OnResponse;
import com.evrivel.lsg.entity.regis;
import com.evrivel.lsg.util.NormalLoadPictrue;
import com.evrivel.lsg.util.SpUtile;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.CircleImageView;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class Bound_weinxin_Login extends Activity {
	private FinalBitmap fb;
	private CircleImageView iv;
	private EditText name;
	private OkHttpClient mOkHttpClient;
	/**
	 * Relative image path returned by the last successful upload. Worker threads write it and
	 * handler code 15 reads it on the main thread; it stays null until an upload completes.
	 */
	private String headImgUrl;
	
	/**
	 * Directory at the external storage root. uploadWXPortrait sends wx.jpg from here, and
	 * uploadPortrait creates the directory after an OK reply if it is absent.
	 */
	private static  final String ALBUM_PATH
	= Environment.getExternalStorageDirectory() +"/wx/";
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bound_login);

		fb = FinalBitmap.create(this);
		mOkHttpClient = new OkHttpClient();
		iv = (CircleImageView) findViewById(R.id.iv2);
		// The "weixin" file supplies a stored username, which pre-fills the nickname field below.
		SharedPreferences  sp = App.context.getSharedPreferences("weixin",Context.MODE_PRIVATE);
		String  Headimgurl = sp.getString("Headimgurl","");
		String  username = sp.getString("username","");

		fb.display(iv,App.URL + headImgUrl);
		// Runs on every onCreate, so a recreated activity sends the bind request again.
		bindWeixinLogin();

		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Request code 1 is set here, but onActivityResult checks only the result code.
				startActivityForResult(intent, 1);
			}
		});
		LinearLayout back = (LinearLayout) findViewById(R.id.back2);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bound_weinxin_Login.this.finish();
			}
		});
		name = (EditText) findViewById(R.id.name);
		if(!username.isEmpty()){
			name.setText(""+username);	
		}
		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Concatenating with "" turns the Editable into a String. The emptiness check uses
				// the untrimmed text, while nick sends the trimmed value.
				String nameT = "" + name.getText();
				if (!nameT.isEmpty()) {
					nick();
				}else{
					Toast.makeText(Bound_weinxin_Login.this, "请输入昵称", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Posts the nickname together with six profile fields read from the "user_information" file;
	 * any missing field is sent as an empty string.
	 */
	private void nick() {
		String nameT = "" + name.getText();
		FormEncodingBuilder builder = new FormEncodingBuilder();
		SharedPreferences sp = App.context.getSharedPreferences("user_information", Context.MODE_PRIVATE);
		builder.add("nickname", nameT.trim());
		builder.add("username", sp.getString("username", ""));
		builder.add("sexStr", sp.getString("sex", ""));
		builder.add("birthdateStr", sp.getString("birthdateStr", ""));
		builder.add("cardTypeStr", sp.getString("cardType", ""));
		builder.add("cardNumber", sp.getString("cardNumber", ""));
		builder.add("clothesSize", sp.getString("clothesSize", ""));
		// The Authentication header takes whatever App.result_tag holds when send is tapped; the
		// bind callback replaces it only after an OK reply.
		Request request = new Request.Builder()
		.url(App.URL+"/updateUserInfo.do")
		.post(builder.build())
		.addHeader("Authentication", App.result_tag)
		.build();
		// OkHttp calls back off the main thread, so any toast is routed through handler.
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()
						+ "-----------------onFailure------------------");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Gson gson = new Gson();
					OnResponse onResponse = gson.fromJson(response.body().string(),
							OnResponse.class);
					TLog.log(onResponse.getStatus()
							+ "-----------------绑定修改资料onResponse------------------");
					// OK closes this screen and opens MainApp. SYS_ERROR and any parse failure
					// both post code 1, and any other status does nothing.
					if (onResponse.getStatus().equals("OK")) {
						Bound_weinxin_Login.this.finish();
						Intent intent = new Intent(Bound_weinxin_Login.this,
								MainApp.class);
						Bound_weinxin_Login.this.startActivity(intent);

					} else if (onResponse.getStatus().equals("SYS_ERROR")) {
						Message msg = new Message();
						msg.what = 1;
						Bound_weinxin_Login.this.handler.sendMessage(msg);

					}
				} catch (Exception e) {
					// An error page, an empty body or a reply without a status.
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	private void bindWeixinLogin() {
		// When no openid has been stored, the literal string "Null" is sent as wxuuid.
		String openid = this.getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("openid","Null");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching Intent must carry "account" and "password" as Strings, because the trim
		// calls below dereference them.
		String accountT = (String) extras.get("account");
		String passwordT = (String) extras.get("password");
		ToastUtil.T("开始绑定");
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("account", accountT.trim());
		builder.add("password", passwordT.trim());
		builder.add("wxuuid", openid);
		Request request = new Request.Builder()
		.url(App.URL+"/wxBindLogin.do")
		.post(builder.build())
		.build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				TLog.log(request.body().toString()
						+ "-----------------onFailure------------------");

			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					Gson gson = new Gson();
					OnResponse onResponse = gson.fromJson(
							response.body().string(), OnResponse.class);
					TLog.log(onResponse.getMessage()
							+ "-----------------onResponse------------------");
					// Runs for every reply that parses, before the status is checked.
					SpUtile.delesp("user_information");
					if (onResponse.getStatus().equals("OK")) {

						SharedPreferences sp = App.context.getSharedPreferences(
								"user", Context.MODE_PRIVATE);
						SharedPreferences sp1 = App.context.getSharedPreferences(
								App.LOG_key, Context.MODE_PRIVATE);
						Editor edit = sp.edit();
						Editor editor1 = sp1.edit();
						// The token is kept in two places: under "result_tag" in the "user" file,
						// and under App.LOG_key in a file of the same name. commit writes both
						// synchronously.
						edit.remove("result_tag");
						edit.putString("result_tag", onResponse.getResult());
						editor1.putString(App.LOG_key, onResponse.getResult());
						edit.commit();
						editor1.commit();
						// This is set before code 20 is sent, so the WeChat portrait upload sends
						// the new token in its header.
						App.result_tag = onResponse.getResult();
						handler.sendEmptyMessage(20);
						App.LOG_SUCCESS = true;
					} else if (onResponse.getStatus().equals("AUTH_FAILURE")) {
						handler.sendEmptyMessage(10);

					} else if (onResponse.getStatus().equals("ALREADY_EXIST")) {
						handler.sendEmptyMessage(11);

					} else if (onResponse.getStatus().equals("FAILED")) {
						handler.sendEmptyMessage(12);

					}
				} catch (Exception e) {
					// An error page, an empty body or a reply without a status.
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result is treated as a picked image, and data is expected to carry its Uri.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			TLog.log(uri
					+ "-------------------------url------------------------");
			ContentResolver resolver = getContentResolver();
			try {
				// Loads the image at full size, then shows it straight away before it is saved and
				// uploaded.
				Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, uri);
				iv.setImageBitmap(bm);
				saveAndUploadPortrait(bm);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. Code 1
	 * shows a system error toast, codes 10 to 12 show bind failures, code 20 follows a successful
	 * bind, and code 15 follows a finished upload.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(Bound_weinxin_Login.this, "系统异常请稍后再试", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 10) {
				Toast.makeText(Bound_weinxin_Login.this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 11) {
				Toast.makeText(Bound_weinxin_Login.this, "用户已经注册", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 12) {
				Toast.makeText(Bound_weinxin_Login.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 20) {
				uploadWXPortrait();
			}
			if (msg.what == 15) {
				TLog.log(App.URL+headImgUrl+"-----------------15------------");
				NormalLoadPictrue loadPictrue=new NormalLoadPictrue();
				// The new path is loaded into the portrait view twice, once through
				// NormalLoadPictrue and once through FinalBitmap.
				loadPictrue.getPicture(App.URL+ headImgUrl,iv);
				fb.display(iv,App.URL+ headImgUrl);
			} 
		}
	
	};
	/**
	 * Only code 2 changes the view; uploadPortrait sends it once the reply status is OK.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				String imageUrl = (String) msg.obj;
			}
			if (msg.what == 2) {
				// The path drawn comes from the App.imageURL_net preferences, which uploadPortrait
				// commits before sending code 2; msg.obj is only logged.
				SharedPreferences  sp = App.context.getSharedPreferences(App.imageURL_net, Context.MODE_PRIVATE);
				String  url =sp.getString(App.imageURL_net,"");
				String imageUrl = (String) msg.obj;
				TLog.log(imageUrl+"图片路径"+url);
				fb.display(iv, App.URL + url);
			}
		}				
	};

//微信上传图片接口
	public void uploadWXPortrait() {
		// The blocking HttpClient call runs on its own thread, which keeps the network off the
		// main thread. The multipart body carries the wx.jpg file plus a text part "fileAttrName"
		// whose value is "file".
		new Thread() {
			public void run() {
				super.run();
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(
							App.URL + "/updateHeadImg.do");
					String filesDir = getFilesDir().getPath();
					TLog.log("----------------------------result");
					httpPost.addHeader("Authentication", App.result_tag);
					MultipartEntity mulEntity = new MultipartEntity();
					// openFileInput throws if App.ImageFile does not exist in private storage yet,
					// which ends this upload in the catch block before any request is sent.
					InputStream in = openFileInput(App.ImageFile);
					mulEntity.addPart("file", new FileBody(new File(ALBUM_PATH+ "wx.jpg")));
					mulEntity.addPart("fileAttrName", new StringBody("file"));
					httpPost.setEntity(mulEntity);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// Only HTTP 200 is read and parsed; any other code is printed, and no field or
					// preference changes.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						StringBuffer strBuffer = new StringBuffer();
						String line = null;
						while ((line = reader.readLine()) != null) {
							strBuffer.append(line);
						}
						System.out.println(strBuffer.toString()+"---------------------------微信图片上传");
						Gson gson = new Gson();
						ImageURL imageURL = gson.fromJson(strBuffer.toString(),ImageURL.class);
						SharedPreferences  sp = App.context.getSharedPreferences(App.imageURL_net, Context.MODE_PRIVATE);
						Editor editor = sp.edit();	
						// headImgUrl is assigned before code 15 is sent, so the handler sees the
						// new path. The preference commit follows the send, so the handler may run
						// before it lands.
						headImgUrl = imageURL.getResult();
						handler.sendEmptyMessage(15);
						editor.putString(App.imageURL_net, imageURL.getResult());
						editor.commit();
					} else {
						System.out.println(httpResponse.getStatusLine().getStatusCode()+"-------------------------微信图片上传失败");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Deletes the previous file first, then writes the bitmap as a private JPEG at quality 100.
	 */
	public void saveAndUploadPortrait(Bitmap  bitmap){

		File file = new File(getFilesDir(),App.ImageFile);
		file.delete();
		FileOutputStream ouStream =null;
		// If openFileOutput throws, ouStream stays null and no upload starts.
		try {
			ouStream = this.openFileOutput(App.ImageFile,  MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ouStream);
		} catch (FileNotFoundException e) {
		} finally{

			if(ouStream!=null){
				try {
					ouStream.flush();
					ouStream.close();
					TLog.log("\u5b58\u50a8\u6210\u529f\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
					// The upload starts only after the stream is flushed and closed, so
					// uploadPortrait reads a complete file.
					uploadPortrait();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 通过uri获取压缩后的图片资源
	 * 
	 * @param ac
	 * @param uri
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Bitmap getBitmapFormUri(Activity ac, Uri uri)
			throws FileNotFoundException, IOException {
		// Decodes the image in two passes. The first pass reads only the dimensions; an outWidth
		// or outHeight of -1 means the stream could not be decoded, and null is returned.
		Bitmap bitmap = null;
		InputStream input = ac.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		int originalWidth = onlyBoundsOptions.outWidth;
		int originalHeight = onlyBoundsOptions.outHeight;
		if ((originalWidth == -1) || (originalHeight == -1))
			return null;

		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		int be = 1;// be=1表示不缩放
		// The sample size comes from the longer side. For a 3000x2000 image, 3000 / 480 = 6.25,
		// which truncates to 6. A square image takes neither branch, so be stays 1 at any size.
		if (originalWidth > originalHeight && originalWidth > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (originalWidth / ww);
		} else if (originalWidth < originalHeight && originalHeight > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (originalHeight / hh);
		}
		if (be <= 0)
			be = 1;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// The decoder may round inSampleSize down to a power of two, so a value of 6 can decode at
		// 1/4 scale.
		bitmapOptions.inSampleSize = be;// 设置缩放比例
		bitmapOptions.inDither = true;// optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		// The first decode consumed the stream, so it is reopened for the real decode.
		input = ac.getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();

		return compressImage(bitmap);// 再进行质量压缩
	}

	/**
	 * 压缩方法，在上方法中调用
	 * 
	 * @param image
	 * @return
	 */
	public Bitmap compressImage(Bitmap image) {
		// Encodes to JPEG until the result is no larger than 100 KB by integer division, so up to
		// 102,399 bytes still passes. The first round inside the loop repeats quality 100; later
		// rounds use 90, 80 and so on.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		// The bitmap returned is decoded from the last encoded bytes, so it carries the JPEG
		// quality loss.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

		
		public void uploadPortrait() {
			// Mirrors uploadWXPortrait, but sends the private copy written by
			// saveAndUploadPortrait, and also checks the reply status before notifying
			// imageHandler.
			new Thread() {
				public void run() {
					super.run();
					try {
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(App.URL + "/updateHeadImg.do");
						String filesDir = getFilesDir().getPath();
						httpPost.addHeader("Authentication", App.result_tag);
						MultipartEntity mulEntity = new MultipartEntity();
						InputStream in = openFileInput(App.ImageFile);
						// Builds the same path that openFileOutput used for App.ImageFile inside
						// the app's files directory.
						mulEntity.addPart("file", new FileBody(new File(filesDir+ "/" + App.ImageFile)));
						mulEntity.addPart("fileAttrName", new StringBody("file"));
						httpPost.setEntity(mulEntity);
						HttpResponse httpResponse = httpClient.execute(httpPost);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(httpResponse.getEntity()
											.getContent()));
							StringBuffer strBuffer = new StringBuffer();
							String line = null;
							while ((line = reader.readLine()) != null) {
								strBuffer.append(line);
							}
							System.out.println(strBuffer.toString()+"---------------------------成功");
							Gson gson = new Gson();
							ImageURL imageURL = gson.fromJson(strBuffer.toString(),ImageURL.class);
							SharedPreferences  sp = App.context.getSharedPreferences(App.imageURL_net, Context.MODE_PRIVATE);
							Editor editor = sp.edit();	
							// As in uploadWXPortrait, the path and code 15 go out before the
							// preference commit.
							headImgUrl = imageURL.getResult();
							handler.sendEmptyMessage(15);
							editor.putString(App.imageURL_net, imageURL.getResult());
							editor.commit();
							
							Gson g = new Gson();
							// The same reply text is parsed a second time, as regis, to read its
							// status. A reply without a status throws here and ends in the catch
							// block.
							regis fromJson = g.fromJson(strBuffer.toString(), regis.class);
							if(fromJson.getStatus().equals("OK")){
								File  dirFile = new File(ALBUM_PATH);
								if(!dirFile.exists()){
									// mkdir creates only the last directory level, under the
									// external storage root.
									dirFile.mkdir();
								}
								Message msg = new Message();
								msg.what = 2;
								msg.obj = imageURL.getResult();
								imageHandler.sendMessage(msg);
							}
						} else {
							System.out.println(httpResponse.getStatusLine().getStatusCode()+"-------------------------失败");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		}


}
