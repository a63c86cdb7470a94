/*
 * Shows the profile tab, switching between a logged-in view (avatar, nickname, credits) and a
 * logged-out view (login button and prompt) according to App.LOG_SUCCESS. Server answers arrive on
 * worker threads, are parsed with Gson and reach the views through the shared handler by message
 * code: 3 carries the avatar path, 15 starts the credits query after getactivityUser sets
 * App.ActivityID, 16 shows the credits, and 2 follows an avatar upload. Picking an image runs
 * onActivityResult, getBitmapFormUri and compressImage, then saveAndUploadPortrait writes the file
 * that uploadPortrait sends. Profile fields are cached in the "user_information" preferences, and
 * App.result_tag is sent as the Authentication header.
 */
package com.evrivel.lsg.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.lsg.App;
import com.evrivel.lsg.R;
import com.evrivel.lsg.activity.LoginActivity;
import com.evrivel.lsg.activity.MyInformationActivity;
import com.evrivel.lsg.activity.RegisterActivity;
import com.evrivel.lsg.activity.Set_Data_Activity;
import com.evrivel.lsg.activity.SettingsActivity;
import com.evrivel.lsg.entity.ImageURL;
import com.evrivel.lsg.entity.Team;
import com.evrivel.lsg.entity.ac_get_net;
import com.evrivel.lsg.entity.url;
import com.evrivel.lsg.entity.user_information;
import com.evrivel.lsg.util.NormalLoadPictrue;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.evrivel.lsg.view.CircleImageView;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class UserFragment extends Fragment {
    public CircleImageView iv;//头像
    public TextView myac;//我的活动
    public RelativeLayout hd;//活动
    public TextView dl;//登录
    public TextView register2;//注册
    /**
     * Bound to R.id.dl, the same view id as dl, so its visibility toggling and dl's click listener
     * act on one view. It is shown only while logged out.
     */
    public Button bl;
    /**
     * Prompt shown next to bl while logged out and hidden once App.LOG_SUCCESS is true.
     */
    public TextView t1;
    public TextView nn;//昵称
    /**
     * Taken from the inflated view in onCreateView; the handler's message 2 and the upload thread
     * use it, so both rely on onCreateView having run first.
     */
    public Context context;
    public RelativeLayout personal_data;//个人数据
    public RelativeLayout set;//设置
    /**
     * Created in onCreateView; every request built here is tagged with this fragment so onDestroy
     * can cancel the calls still pending.
     */
    private OkHttpClient mOkHttpClient;
    private static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    /**
     * Last avatar path received through message 3, relative to App.URL.
     */
    private String headImgPath;
    /**
     * Content Uri of the image picked from the gallery, set in onActivityResult and also saved as
     * a string in the "uri" preferences.
     */
    private Uri uri;//相册返回图片地址
    private String username2;
    /**
     * Created in onCreateView and used by message 3 to display the server avatar from App.URL plus
     * the path.
     */
    private FinalBitmap bitmapLoader;//加载图片

    @Override
    public void onResume() {
        super.onResume();
        TLog.log(App.result_tag + "----------------------------");
        if (App.LOG_SUCCESS) {
            TLog.log("-----------------------------进来");
            iv.setVisibility(View.VISIBLE);
            bl.setVisibility(View.GONE);
            t1.setVisibility(View.GONE);
            nn.setVisibility(View.VISIBLE);
            // Starts the chain getactivityUser, then message 15, then getCredits, then message 16,
            // which ends with the credits text being set.
            getactivityUser();

            SharedPreferences sharedPreferences3 = getContext().getSharedPreferences("user_information", Context.MODE_PRIVATE);
            String nickname = sharedPreferences3.getString("nickname", "");

            // getUser only enqueues a request, so the nickname read just below is the value cached
            // by an earlier fetch; the new answer updates nn later from the handler.
            getUser();

            String nickname2 = sharedPreferences3.getString("nickname", "");
            SharedPreferences sp2 = getContext().getSharedPreferences("weixin", Context.MODE_PRIVATE);
            String username = sp2.getString("username", "");

            // The cached nickname is stored as getNickname() + "", so a null nickname reads back
            // as the text "null" and has to be rejected here as well as the empty string.
            if (!nickname2.isEmpty() && !nickname2.trim().equals("null")) {
                nn.setText(nickname2);
            } else if (!username.isEmpty()) {
                nn.setText(username);
            }
        }

        if (!App.LOG_SUCCESS) {
            iv.setVisibility(View.GONE);
            bl.setVisibility(View.VISIBLE);
            t1.setVisibility(View.VISIBLE);
            nn.setVisibility(View.GONE);
        }
        // A non-empty token hides the register link; an empty or null token leaves its visibility
        // as it was.
        if (App.result_tag == null || App.result_tag.isEmpty()) {

        } else {
            register2.setVisibility(View.GONE);
        }

        SharedPreferences sharedPreferences = App.context.getSharedPreferences("uri", Context.MODE_PRIVATE);
        String uri = sharedPreferences.getString("uri", "uri");


    }

    /**
     * Shows a short toast each time it is called with a url object.
     */
    public void onEvent(url url) {
        ToastUtil.T("传递成功");
    }

    /**
     * Runs each message on the looper of the thread that created the fragment; worker-thread
     * callbacks send codes here so that only this thread touches the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                String name = (String) msg.obj;
            }


            // Sent by uploadPortrait after the server accepted the image; the avatar is redrawn
            // from the locally picked Uri kept in the "uri" preferences, not downloaded from the
            // returned URL.
            if (msg.what == 2) {
                String imageURL = (String) msg.obj;
                SharedPreferences sp = App.context.getSharedPreferences(App.imageURL_net, Context.MODE_PRIVATE);
                String Url = sp.getString(App.imageURL_net, "");
                TLog.log(imageURL + "图片路径" + Url);
                context.getFilesDir().getPath();
                try {

                    SharedPreferences sharedPreferences = App.context.getSharedPreferences("uri", Context.MODE_PRIVATE);
                    String uri = sharedPreferences.getString("uri", "");
                    Bitmap bitmap = getBitmapFormUri(getActivity(), Uri.parse(uri));
                    iv.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    iv.setImageResource(R.drawable.on);
                }
            }


            // Sent by getUser with the head image URL converted to text, so a missing URL arrives
            // as "null" and keeps the default drawable.
            if (msg.what == 3) {
                TLog.log("--------------------回来");
                headImgPath = (String) msg.obj;
                if (headImgPath.equals("null")) {
                    iv.setImageResource(R.drawable.on);
                } else {
                    NormalLoadPictrue normalLoadPictrue = new NormalLoadPictrue();
                    // The path is relative, so the server base App.URL is prefixed for both
                    // loaders.
                    normalLoadPictrue.getPicture(App.URL + headImgPath, iv);
                    TLog.log("handle设置图片" + headImgPath);
                    bitmapLoader.display(iv, App.URL + headImgPath);
                    // Once the server avatar is shown, the in-memory App.HeadimgurL and the
                    // "Headimgurl" key in the "user" preferences are cleared, which
                    // onActivityResult also does after a new pick.
                    App.HeadimgurL = "";
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.remove("Headimgurl");
                    edit.commit();
                }
            }

            // Sent by getactivityUser only after it has stored App.ActivityID, so getCredits posts
            // the current activity id.
            if (msg.what == 15) {
                getCredits();
            }

            if (msg.what == 16) {
                // creditsT was written by getCredits on the OkHttp thread before it sent message
                // 16, so the value is in place when this runs.
                credits.setText(creditsT);
            }
        }
    };

    /**
     * Credits text written by getCredits' callback and read by message 16; it starts empty until
     * the first answer arrives.
     */
    String creditsT = "";

    private TextView credits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view before initListener runs, since that method calls setOnClickListener on
        // iv, register2, dl, personal_data, set and hd.
        View view = inflater.inflate(R.layout.fg_information, container, false);
        context = view.getContext();
        mOkHttpClient = new OkHttpClient();
        bitmapLoader = FinalBitmap.create(getActivity());
        bl = (Button) view.findViewById(R.id.dl);
        t1 = (TextView) view.findViewById(R.id.t1);
        nn = (TextView) view.findViewById(R.id.name);
        credits = (TextView) view.findViewById(R.id.credits);
        register2 = (TextView) view.findViewById(R.id.register2);
        if (App.result_tag == null || App.result_tag.isEmpty()) {

        } else {
            register2.setVisibility(View.GONE);
        }
        iv = (CircleImageView) view.findViewById(R.id.iv);
        // Default avatar until message 2 or 3 replaces it.
        iv.setImageResource(R.drawable.on);
        hd = (RelativeLayout) view.findViewById(R.id.my_activity);
        dl = (TextView) view.findViewById(R.id.dl);
        // Hides the avatar and nickname while logged out; the logged-in views are switched on in
        // initDate.
        if (!App.LOG_SUCCESS) {
            iv.setVisibility(View.GONE);
            bl.setVisibility(View.VISIBLE);
            t1.setVisibility(View.VISIBLE);
            nn.setVisibility(View.GONE);
        }

        personal_data = (RelativeLayout) view.findViewById(R.id.personal_data);
        BitmapFactory.decodeResource(getContext().getResources(), R.drawable.off);
        set = (RelativeLayout) view.findViewById(R.id.set);


        // getactivityUser makes its own token and login check, while getUser is guarded here.
        if (App.LOG_SUCCESS) {
            getUser();
        }
        getactivityUser();
        // Listeners are attached after all findViewById calls above, since initListener uses each
        // bound view.
        initListener();
        if (App.LOG_SUCCESS) {
            initDate();
        }
        return view;
    }

    /**
     * Applies the logged-in layout and picks the nickname to show. It runs two similar passes, and
     * each calls getUser, so the two passes enqueue two more profile requests. Only the second
     * pass sets a fixed placeholder text when neither the cached nickname nor the "weixin"
     * username is present.
     */
    private void initDate() {
        if (App.LOG_SUCCESS) {
            TLog.log("-----------------------------进来");
            iv.setVisibility(View.VISIBLE);
            bl.setVisibility(View.GONE);
            t1.setVisibility(View.GONE);
            nn.setVisibility(View.VISIBLE);
            getactivityUser();

            SharedPreferences sharedPreferences3 = getContext().getSharedPreferences("user_information", Context.MODE_PRIVATE);
            String nickname = sharedPreferences3.getString("nickname", "");

            getUser();

            String nickname2 = sharedPreferences3.getString("nickname", "");
            SharedPreferences sp2 = getContext().getSharedPreferences("weixin", Context.MODE_PRIVATE);
            String username = sp2.getString("username", "");

            if (!nickname2.isEmpty() && !nickname2.trim().equals("null")) {
                nn.setText(nickname2);
            } else if (!username.isEmpty()) {
                nn.setText(username);
            }
        }

        // Same checks as the first pass, with an added final branch: the placeholder is shown when
        // both names are empty.
        if (App.LOG_SUCCESS) {
            iv.setVisibility(View.VISIBLE);
            bl.setVisibility(View.GONE);
            t1.setVisibility(View.GONE);
            nn.setVisibility(View.VISIBLE);

            SharedPreferences sharedPreferences3 = getContext().getSharedPreferences("user_information", Context.MODE_PRIVATE);
            String nickname = sharedPreferences3.getString("nickname", "");
            TLog.log(nickname + "   ===============================");

            getUser();

            String nickname2 = sharedPreferences3.getString("nickname", "");
            SharedPreferences sp2 = getContext().getSharedPreferences("weixin", Context.MODE_PRIVATE);
            String username = sp2.getString("username", "");

            if (!nickname2.isEmpty() && !nickname2.trim().equals("null")) {
                TLog.log(nickname2 + "===1====");
                nn.setText(nickname2);

            } else if (!username.isEmpty()) {
                TLog.log(username + "===2====");
                nn.setText(username);
            } else {
                TLog.log(nickname2 + "===3====");
                nn.setText("你还没有昵称");
            }

        }
    }

    /**
     * Decodes the image behind a content Uri in two passes: first only the bounds
     * (inJustDecodeBounds reads the size without allocating pixels), then the pixels with a sample
     * size chosen from that size. The result then goes through compressImage, which caps its JPEG
     * size.
     */
    public Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        // The stream is read to its end by the bounds pass and closed, so a second stream is
        // opened for the real decode below.
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // A size of -1 means the bounds pass could not decode the data, so null is returned and no
        // second decode is attempted.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以480x800为标准
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // Example: a 2000x1500 image is wider than tall and wider than 480, so be =
        // (int)(2000/480) = 4, and the decode yields about 500x375. A square image is scaled by its
        // width, like a wide one.
        if (originalWidth >= originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            // The cast truncates: a 900x600 image gives 900 / 480 = 1.875, so be = 1 and it is
            // decoded at full size; only images at least twice the limit are sampled down.
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            // Example: a 1200x2000 portrait gives 2000 / 800 = 2.5, so be = 2 and the decode is
            // about 600x1000.
            be = (int) (originalHeight / hh);
        }
        // Both branches divide a side larger than its limit, so be is at least 1 there; the guard
        // keeps inSampleSize positive on any path.
        if (be <= 0) be = 1;
        //使用当前缩放比重新计算图片
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);
    }

    /**
     * Re-encodes the bitmap as JPEG and lowers the quality in steps of 10 until the encoded size
     * is at most 100 KB, then decodes those bytes back. The result has the same pixel size with
     * JPEG loss applied; only its encoded form was limited.
     */
    public Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // Integer division means the loop stops only below 101 * 1024 = 103424 bytes; a
        // 150000-byte encoding gives 146 and keeps going.
        while (baos.toByteArray().length / 1024 > 100) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            // options is lowered only after this compress, so the first pass repeats quality 100
            // and the next passes use 90, 80 and so on.
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TLog.log(requestCode + "  requestCode    resultCode        " + resultCode);
        if (resultCode == Activity.RESULT_OK) {

            // The stale "Headimgurl" key in the "user" preferences is removed before the new image
            // is used.
            SharedPreferences sPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.remove("Headimgurl");
            editor.commit();
            uri = data.getData();//相册返回图片地址
            TLog.log(uri + "-------------------------url------------------------");
            // The Uri is saved as a string so that message 2 can redraw the avatar from it once
            // the upload has finished.
            SharedPreferences sharedPreferences = App.context.getSharedPreferences("uri", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("uri", uri + "");
            edit.commit();
            getActivity().getContentResolver();
            try {
                // May return null when the picked data cannot be decoded; the bitmap is set on iv
                // and then copied for the upload.
                Bitmap bitmap = getBitmapFormUri(getActivity(), uri); //bitmap显示图片
                iv.setImageBitmap(bitmap);
                // saveAndUploadPortrait() writes the bitmap to internal storage, starts the upload
                // and then recycles the bitmap, so it gets a copy and iv keeps the one it shows.
                saveAndUploadPortrait(bitmap.copy(bitmap.getConfig(), false));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Wires the taps: the avatar opens the gallery, register2 and dl open their activities,
     * personal_data and hd need a login, and set always opens the settings screen.
     */
    private void initListener() {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9 brings the picked image back to onActivityResult through
                // getData().
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 9);
            }
        });

        register2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RegisterActivity.class);
                startActivity(intent);

                getActivity();
            }
        });

        dl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);

                getActivity();
            }
        });
        personal_data.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // Only a logged-in user can open the personal data screen; otherwise a toast asks
                // for login.
                if(App.LOG_SUCCESS)
                {
                    Intent intent = new Intent(getContext(), Set_Data_Activity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(),"请登录！",Toast.LENGTH_SHORT).show();
                }

            }
        });
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
        hd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both a token and the login flag before opening MyInformationActivity;
                // otherwise a toast reports that the user is not logged in.
                if (App.result_tag != null && App.LOG_SUCCESS) {
                    Intent intent = new Intent(getContext(), MyInformationActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtil.T("未登录");
                }
            }
        });
    }


    /**
     * Posts an empty form to /getUser.do with the token header and handles the answer on the
     * OkHttp thread. On status "OK" it caches the profile, sends message 3 for the avatar and sets
     * the nickname. A null anywhere in the answer logs the user out instead.
     */
    public void getUser() {
        TLog.log("开始获取用户资料");
        try {

            FormEncodingBuilder builder5 = new FormEncodingBuilder();
            // An unparseable App.URL makes the builder throw IllegalArgumentException, which the
            // outer catch swallows, so no request is sent and nothing changes.
            Request request5 = new Request.Builder()
                    .url(App.URL + "/getUser.do")
                    .post(builder5.build())
                    .addHeader("Authentication", App.result_tag)
                    .tag(this)
                    .build();
            mOkHttpClient.newCall(request5).enqueue(new com.squareup.okhttp.Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    //回调方法内不能执行直接更新UI操作，如果要操作UI则需要在UI线程内执行
                    TLog.log(request.body().toString() + "-----------------onFailure------------------");


                }

                @Override
                public void onResponse(Response response) throws IOException {
                    //此方法运行在子线程，直接更新ui则会发生错误
                    //使用Gson解析json字符串
                    Gson gson = new Gson();

                    // An empty body makes Gson return null, so user.getStatus() below throws
                    // NullPointerException and takes the logout path.
                    final user_information user = gson.fromJson(response.body().string(), user_information.class);
                    try {
                        // Any status other than "OK" leaves the views and caches as they were.
                        if (user.getStatus().equals("OK")) {
                            Message message = new Message();
                            message.what = 1;
                            String username = user.getResult().getUsername();
                            message.obj = username;
                            handler.sendMessage(message);

                            // App.Name is replaced only by a non-empty username, so an empty
                            // answer keeps the earlier name.
                            if (username != null && !username.isEmpty()) {
                                App.Name = username;
                            }

                            // The preference writes and view updates are posted to the handler
                            // because this callback runs off the looper thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An answer already on its way when the tab was left finds
                                    // the fragment gone; onDestroy cancels the others.
                                    if (getContext() == null) {
                                        return;
                                    }
                                    SharedPreferences sharedPreferences3 = getContext().getSharedPreferences("user_information", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sharedPreferences3.edit();
                                    edit.putString("userAccount", user.getResult().getUserAccount());
                                    // Appending "" turns a null field into the text "null"; every
                                    // reader of these keys compares against "null" for that
                                    // reason.
                                    edit.putString("headImgUrl", user.getResult().getHeadImgUrl() + "");
                                    edit.putString("nickname", user.getResult().getNickname() + "");
                                    edit.putString("username", user.getResult().getUsername() + "");
                                    // The nickname just received, stored the same way as above.
                                    String nickname = user.getResult().getNickname() + "";


                                    edit.putString("sex", user.getResult().getSex() + "");
                                    edit.putString("birthdateStr", user.getResult().getBirthdateStr() + "");
                                    edit.putString("cardType", user.getResult().getCardType() + "");
                                    edit.putString("cardNumber", user.getResult().getCardNumber() + "");

                                    edit.putString("clothesSize", user.getResult().getClothesSize() + "");

                                    edit.commit();
                                    TLog.log("----------------------" + user.getResult().getHeadImgUrl());
                                    // Message 3 is sent unless the URL text is empty or the
                                    // literal "headImgUrl"; a null URL still goes out as "null"
                                    // and the handler keeps the default image.
                                    if (!(user.getResult().getHeadImgUrl() + "").equals("headImgUrl") && !(user.getResult().getHeadImgUrl() + "").isEmpty() && user.getResult().getHeadImgUrl() + "" != null) {
                                        Message message = new Message();
                                        message.what = 3;
                                        message.obj = user.getResult().getHeadImgUrl() + "";
                                        handler.sendMessage(message);
                                    }
                                    // Name choice order: the server nickname, then the "weixin"
                                    // username, then a fixed prompt text.
                                    SharedPreferences sp = getContext().getSharedPreferences("weixin", Context.MODE_PRIVATE);
                                    String username = sp.getString("username", "");

                                    if (!nickname.isEmpty() && !nickname.trim().equals("null")) {
                                        TLog.log(nickname + "----------------打印信息2");
                                        nn.setText(user.getResult().getNickname());
                                    } else if (!username.isEmpty()) {
                                        nn.setText(username);
                                    } else {
                                        nn.setText("请设置名称");
                                    }


                                }


                            });
                        }

                    } catch (NullPointerException e) {
                        // Any null in the response clears the token and login flag, and removes
                        // the stored credentials, so the next launch starts logged out. The views
                        // change on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                iv.setVisibility(View.GONE);
                                bl.setVisibility(View.VISIBLE);
                                t1.setVisibility(View.VISIBLE);
                                nn.setVisibility(View.GONE);
                            }
                        });
                        App.result_tag = "";
                        App.LOG_SUCCESS = false;
                        SharedPreferences sharedPreferences = App.context.getSharedPreferences(App.LOG_key, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.remove("username");
                        edit.remove(App.LOG_key);
                        edit.commit();
                    }
                }

            });

        } catch (IllegalArgumentException e) {

        }

    }

    //上传头像
    public void uploadPortrait() {
        // Sends the saved avatar file to /updateHeadImg.do as a multipart POST on a new thread. It
        // reads the file that saveAndUploadPortrait wrote, so it must start only after that file
        // is closed. A 200 answer stores the returned URL and sends message 2; any other status or
        // exception is only printed.
        new Thread() {
            public void run() {
                super.run();
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(App.URL + "/updateHeadImg.do");

                    String path = context.getFilesDir().getPath();
                    httpPost.addHeader("Authentication", App.result_tag);

                    MultipartEntity mulEntity = new MultipartEntity();
                    // Throws FileNotFoundException when no saved image exists, which skips the
                    // upload through the catch below.
                    context.openFileInput(App.ImageFile);


                    // The same internal-storage path that openFileOutput wrote in
                    // saveAndUploadPortrait.
                    File file = new File(path + "/" + App.ImageFile);
                    mulEntity.addPart("file", new FileBody(file));
                    mulEntity.addPart("fileAttrName", new StringBody("file"));
                    httpPost.setEntity(mulEntity);
                    HttpResponse response = httpClient.execute(httpPost);
                    // The body is parsed only on status 200; other codes are printed and no
                    // message is sent.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        StringBuffer result = new StringBuffer();
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            result.append(inputLine);
                        }
                        Gson gson = new Gson();
                        ImageURL imageURL = gson.fromJson(result.toString(), ImageURL.class);
                        SharedPreferences sp = App.context.getSharedPreferences(App.imageURL_net, Context.MODE_PRIVATE);
                        System.out.println(result.toString() + "---------------------------成功" + imageURL.getResult());
                        SharedPreferences.Editor edit = sp.edit();
                        // The server's image URL is stored under App.imageURL_net, both as file
                        // name and key; message 2 reads it back for logging.
                        edit.putString(App.imageURL_net, imageURL.getResult());
                        edit.commit();
                        Message message = new Message();
                        message.what = 2;
                        message.obj = imageURL.getResult();
                        handler.sendMessage(message);
                    } else {
                        System.out.println(response.getStatusLine().getStatusCode() + "-------------------------失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }


    //保存到本地文件
    public void saveAndUploadPortrait(Bitmap bitmap) {
        // Replaces App.ImageFile in internal storage with the bitmap as a quality-100 JPEG, then
        // starts the upload and recycles the bitmap. The upload starts only after flush and close
        // succeed, so the thread reads a complete file. If the file cannot be opened, fos stays
        // null and nothing is uploaded; if close throws, both the upload and recycle are skipped.
        File f = new File(getActivity().getFilesDir(), App.ImageFile);
        f.delete();
        FileOutputStream fos = null;
        try {
            fos = getActivity().openFileOutput(App.ImageFile, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                    TLog.log("存储成功\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                    uploadPortrait();
                    // The bitmap cannot be drawn after recycle, which is why onActivityResult
                    // passes a copy and keeps its own for iv.
                    bitmap.recycle();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOkHttpClient != null) {
            mOkHttpClient.cancel(this);
        }
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts App.ActivityID to /getTeamDto.do and, on status "OK", stores the credits as text in
     * creditsT and sends message 16. It is started by message 15, after getactivityUser has set
     * the id.
     */
    public void getCredits() {
        //创建表单，添加post键值对
        FormEncodingBuilder builder2 = new FormEncodingBuilder();
        builder2.add("activityId", App.ActivityID + "");
        //获取Request对象
        Request request2 = new Request.Builder()
                .url(App.URL + "/getTeamDto.do")
                .post(builder2.build())
                .addHeader("Authentication", App.result_tag).tag(this).build();
        mOkHttpClient.newCall(request2).enqueue(new com.squareup.okhttp.Callback() {
            private int size;

            @Override
            public void onFailure(Request request, IOException e) {
                //回调方法内不能执行直接更新UI操作，如果要操作UI则需要在UI线程内执行
                TLog.log(request.body().toString() + "-----------------onFailure2------------------");


            }

            @Override
            public void onResponse(Response response2) throws IOException {
                //此方法运行在子线程，直接更新ui则会发生错误


                Gson gson2 = new Gson();
                final Team teamReply = gson2.fromJson(response2.body().string(), Team.class);
                if (teamReply.getStatus().equals("OK")) {
                    // Appending "" also turns a null credits value into the text "null" on screen.
                    creditsT = teamReply.getResult().getCredits() + "";
                    handler.sendEmptyMessage(16);
                }
            }

        });
    }

    /**
     * Asks /getActivitysByUser.do for the first page of up to 10 activities and takes the id of
     * the first one as App.ActivityID. Nothing is sent without a token and login flag, and an
     * empty list leaves the old id and does not start the credits query.
     */
    public void getactivityUser() {

        if (App.result_tag != null && App.LOG_SUCCESS) {
            //创建表单，添加post键值对
            FormEncodingBuilder builder2 = new FormEncodingBuilder();
            builder2.add("page", "1");
            builder2.add("pageSize", "10");
            //获取Request对象
            Request request2 = new Request.Builder()
                    .url(App.URL + "/getActivitysByUser.do")
                    .post(builder2.build())
                    .addHeader("Authentication", App.result_tag).tag(this).build();
            mOkHttpClient.newCall(request2).enqueue(new com.squareup.okhttp.Callback() {
                private int size;
                @Override
                public void onFailure(Request request, IOException e) {
                    //回调方法内不能执行直接更新UI操作，如果要操作UI则需要在UI线程内执行
                    TLog.log(request.body().toString() + "-----------------onFailure------------------");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    //此方法运行在子线程，直接更新ui则会发生错误

                        Gson gson = new Gson();
                        ac_get_net activity_get = gson.fromJson(response.body().string(), ac_get_net.class);
                        if (activity_get.getStatus().equals("OK") && !activity_get.getResult().isEmpty()) {
                                // Only the first activity in the list is used; with three
                                // activities returned, the credits shown belong to the first
                                // entry.
                                App.ActivityID = activity_get.getResult().get(0).getId();
                            TLog.log(App.ActivityID+"id====================");
                            handler.sendEmptyMessage(15);

                        }
                    }

            });
        }

    }

    //获取网络图片转本地
    private void returnBitmap(final String url) {
        new Thread() {
            public void run() {
                super.run();

                URL fileUrl = null;
                Bitmap bitmap = null;
                try {
                    fileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                try {
                    HttpURLConnection conn = (HttpURLConnection) fileUrl
                            .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    saveAndUploadPortrait(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 定义一个广播接收器
    private class MyBroadcastReciver extends BroadcastReceiver {
        /**
         * Prints the "author" extra of an intent whose action equals the string checked below;
         * intents with any other action are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.abel.action.broadcast")) {
                // 获得Action为：cn.abel.action.broadcast的Intent
                // 将intent中附带的数据显示在控制台中
                String author = intent.getStringExtra("author");
                System.out.println("author==>" + author);
            }
        }
    }
}
