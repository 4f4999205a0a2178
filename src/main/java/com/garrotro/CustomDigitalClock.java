/*
 * Countdown text view driven by a main-thread Handler: setEndTime restarts a ticker that reposts
 * itself every second, formats the time left, fires remainFiveMinutes at most once per end time
 * and timeEnd when time runs out, and stops when the view leaves the window.
 */
package com.garrotro;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 抢购倒计时：每秒显示距结束时间还剩的 天 时:分:秒，剩五分钟与结束时通知监听器
 */
public class CustomDigitalClock extends TextView {
	private long endTime;
	private boolean fiveTold;
	private ClockListener mClockListener;
	private final Handler handler = new Handler();
	private final Runnable ticker = new Runnable() {
		public void run() {
			// Whole seconds left; e.g. 90061 seconds shows 剩余1天01:01:01, and the day part appears
			// only when at least one full day remains.
			long left = (endTime - System.currentTimeMillis()) / 1000;
			if (left <= 0) {
				setText("活动已结束");
				if (mClockListener != null) {
					mClockListener.timeEnd();
				}
				// Returning without reposting ends the ticking.
				return;
			}
			if (left <= 300 && !fiveTold && mClockListener != null) {
				fiveTold = true;
				mClockListener.remainFiveMinutes();
			}
			setText("剩余" + (left / 86400 > 0 ? left / 86400 + "天" : "")
					+ String.format("%02d:%02d:%02d", left / 3600 % 24, left / 60 % 60, left % 60));
			handler.postDelayed(this, 1000);
		}
	};

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface ClockListener {
		void timeEnd();

		void remainFiveMinutes();
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
		fiveTold = false;
		// Removing pending ticks first keeps only one chain running when the end time is reset.
		handler.removeCallbacks(ticker);
		ticker.run();
	}

	public void setClockListener(ClockListener clockListener) {
		mClockListener = clockListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(ticker);
	}
}
