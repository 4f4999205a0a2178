/*
 * Drives the home page's scan button into the scanner, feeds its camera one preview frame drawn
 * from a QR code, and checks the web page opened with the encoded URL.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ScanTest extends MallTest {

	/** H6: the home page's scan button opens the scanner; a frame holding a QR code of a URL opens that URL. */
	@Test
	public void scannedUrlIsOpened() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.erwei).performClick();
		MipcaActivityCapture scanner = next(main, MipcaActivityCapture.class);
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode("http://www.mall.example/p/p1.htm", BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds a full-size luminance plane plus half as many chroma bytes, so
		// 640x480 gives 307200 + 153600 = 460800.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luminance plane is overwritten, with dark modules 0 and light ones 255,
				// while the chroma left at 128 stays neutral.
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		WebActivity web = next(scanner, WebActivity.class);
		assertEquals("http://www.mall.example/p/p1.htm", web.getIntent().getStringExtra("result"));
	}
}
