/*
 * QR scanner: the camera opens in onResume with this activity as the preview callback and is
 * released in onPause, and each preview frame is decoded by zxing. On the first decode the
 * callback is removed so no further frames arrive, a beep plays, and the decoded text goes to
 * WebActivity as result before the scanner closes.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：相机预览的每一帧交给 zxing 解码，扫到后打开其中的网址
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure while opening or starting the camera leaves only a Toast.
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame arrives on a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			// The whole frame is the crop region, read as luminance from the start of the preview
			// bytes.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			cam.setPreviewCallback(null);
			try {
				MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player releases itself once the beep finishes.
						mp.release();
					}
				});
				player.start();
			} catch (Exception e) {
			}
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("result", result.getText());
			startActivity(intent);
			finish();
		} catch (Exception e) {
			// 这一帧里没有二维码，等下一帧
		}
	}
}
