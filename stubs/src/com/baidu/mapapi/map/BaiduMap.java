package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK's BaiduMap: the map status and the markers its MapView draws. */
public class BaiduMap {
	private final MapView view;
	private MapStatus status = new MapStatus.Builder().build();
	private final List<Marker> markers = new ArrayList<Marker>();

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
		view.invalidate();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Object addOverlay(OverlayOptions options) {
		Marker m = options.create();
		markers.add(m);
		view.invalidate();
		return m;
	}

	/** The markers on the map, lowest zIndex first (read back by the map view and by tests). */
	public List<Marker> getMarkers() {
		List<Marker> out = new ArrayList<Marker>(markers);
		out.sort((a, b) -> a.zIndex - b.zIndex);
		return out;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}
}
