/*
 * ImageView that clips its drawing to the largest circle centred in the view. When border_width is
 * above zero it also strokes a ring in border_color, white by default, on top of the image.
 */
package com.garrotro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrotro.R;

/**
 * 圆形图片，可带边框（border_width、border_color）
 */
public class CircleImageView extends ImageView {
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(a.getDimension(R.styleable.CircleImageView_border_width, 0));
		border.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		// The styled attributes must be recycled once they have been read.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		path.reset();
		path.addCircle(cx, cy, r, Path.Direction.CW);
		// save and restore limit the clip to the image, so the border is drawn unclipped.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (border.getStrokeWidth() > 0) {
			// A stroke is centred on its radius, so pulling it in by half the width keeps the ring
			// inside: a 100x80 view with a 4-pixel border has r 40, and a ring at 38 covers 36 to
			// 40.
			canvas.drawCircle(cx, cy, r - border.getStrokeWidth() / 2, border);
		}
	}
}
