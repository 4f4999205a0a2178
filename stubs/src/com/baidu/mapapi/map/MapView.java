package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's MapView (no tiles here): a plain View that keeps the map status
 * and markers it is given and draws each marker's icon at its place around the centre (Web
 * Mercator scale: 256 * 2^zoom px for the whole world).
 */
public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 218));
		MapStatus s = map.getMapStatus();
		double scale = 256 * Math.pow(2, s.zoom) / 360;
		for (Marker m : map.getMarkers()) {
			Bitmap b = m.icon == null ? null : m.icon.bitmap(getResources());
			if (b == null) {
				continue;
			}
			float x = (float) (getWidth() / 2 + (m.position.longitude - s.target.longitude) * scale);
			float y = (float) (getHeight() / 2 - (m.position.latitude - s.target.latitude) * scale);
			canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null);
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}
}
