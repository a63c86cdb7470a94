/*
 * Runs a check-in by QR code. onCreate keeps the task id and credits from its intent and opens the
 * camera at once. When a picture comes back, decode turns its pixels into a ZXing luminance source
 * and reads one QR code. On success the text, id and credits go to task_complete_Activity and this
 * screen closes; on failure the user is told and the camera opens again. Cancelling the camera
 * closes the screen.
 */
package com.evrivel.lsg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.evrivel.lsg.R;
import com.evrivel.lsg.util.TLog;
import com.evrivel.lsg.util.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR check-in: takes a picture with the camera, reads the QR code in it and hands the text on to
 * task_complete_Activity with the task's id and credits.
 */
public class CaptureActivity extends Activity {
    /** Request code of the camera picture. */
    public static final int CAMERA = 1;
    /**
     * Passed on unchanged to task_complete_Activity; null if the caller set no such extra.
     */
    private String id, credits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        credits = intent.getStringExtra("credits");
        LinearLayout back = (LinearLayout) findViewById(R.id.back2);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        takePicture();
    }

    private void takePicture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here.
        if (requestCode != CAMERA) {
            return;
        }
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // With no output file given, the camera intent returns only a small thumbnail bitmap in
        // the "data" extra.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        String text = decode(bitmap);
        TLog.log(text + "---------扫描结果");
        if (text == null) {
            ToastUtil.T("未识别到二维码，请重新扫描");
            // Retaking repeats until a code is read or the camera is cancelled, which then closes
            // the screen.
            takePicture();
            return;
        }
        Intent intent = new Intent(CaptureActivity.this, task_complete_Activity.class);
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putString("credits", credits);
        bd.putString("result", text);
        intent.putExtras(bd);
        startActivity(intent);
        // Finishing keeps the back key from returning to this capture screen.
        finish();
    }

    /** The text of the QR code in the picture, or null when none is found. */
    private String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel with a stride equal to the width, so a 160 by 120 thumbnail gives
        // 19200 entries.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns luminance into black and white per local block before QRCodeReader
        // scans it.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new QRCodeReader().decode(image);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
