/*
 * Clips the image's drawing to a rounded rectangle. The four corner radii come from layout
 * attributes and default to 0, which gives square corners.
 */
package com.garrotro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrotro.R;

/**
 * 圆角图片：四个角的半径分别由 roundLeftTop、roundRightTop、roundLeftButtom、roundRighButtom 指定
 */
public class RoundImageView extends ImageView {
	private final float[] radii = new float[8];
	private final Path path = new Path();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// The order is top-left, top-right, bottom-right, bottom-left, the clockwise order
		// addRoundRect expects. Each radius fills both the x and the y slot of its pair.
		int[] corners = { R.styleable.RoundImageView_roundLeftTop, R.styleable.RoundImageView_roundRightTop,
				R.styleable.RoundImageView_roundRighButtom, R.styleable.RoundImageView_roundLeftButtom };
		for (int i = 0; i < 4; i++) {
			radii[2 * i] = radii[2 * i + 1] = a.getDimension(corners[i], 0);
		}
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
		// save and restore keep the clip to the image's own drawing.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
