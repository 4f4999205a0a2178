/*
 * Returns a bitmap from a process-wide memory cache sized to an eighth of the heap. On a miss it
 * queues one download per URL on a lazily created pool of three daemon threads and returns null. A
 * finished download is cached and passed to the listener on the main thread. cancelTask drops the
 * pool and the started set; checking pool identity keeps downloads from a dropped pool from
 * touching the new state or calling back.
 */
package com.garrotro.util.imgloader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.garrotro.util.HttpConn;

/**
 * 图片下载：有缓存直接返回，否则后台下载，下载完成后在主线程回调
 */
public class ImageDownLoader {
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService pool;
	/** 正在下载或下载失败的地址，不重复下载 */
	private Set<String> started = new HashSet<String>();

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	public ImageDownLoader(Activity activity) {
	}

	public synchronized Bitmap downloadImage(final String url, final onImageLoaderListener listener) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = cache.get(url);
		// started.add is false for a URL already queued, so a repeat request returns null without
		// a second download.
		if (bitmap != null || !started.add(url)) {
			return bitmap;
		}
		if (pool == null) {
			pool = Executors.newFixedThreadPool(3, r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
		}
		final ExecutorService myPool = pool;
		myPool.execute(new Runnable() {
			public void run() {
				final Bitmap b = new HttpConn().getImage(url);
				if (b == null) {
					return;
				}
				cache.put(url, b);
				synchronized (ImageDownLoader.this) {
					// Only the current pool clears the entry, so a download from a pool cancelled
					// meanwhile cannot remove a URL the new pool has queued.
					if (pool == myPool) {
						started.remove(url);
					}
				}
				handler.post(new Runnable() {
					public void run() {
						if (!myPool.isShutdown() && listener != null) {
							listener.onImageLoader(b, url);
						}
					}
				});
			}
		});
		return null;
	}

	/** 取消未完成的下载，之后仍可继续使用 */
	public synchronized void cancelTask() {
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
		started.clear();
	}
}
