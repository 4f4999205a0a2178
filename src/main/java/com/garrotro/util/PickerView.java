/*
 * Draws a vertical list of strings centred on the selected item and lets a drag move between
 * items. Each MOVE adds the finger distance to offset. Once offset passes half a row, selected
 * steps to the neighbour and offset shifts by one row, so the text follows the finger. On release
 * offset snaps back to zero and the listener gets the selected text. Rows further from the centre
 * are drawn more transparent.
 */
package com.garrotro.util;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器：上下拖动选择一项，停下时回调 onSelect
 */
public class PickerView extends View {
	private List<String> data = new ArrayList<String>();
	private int selected;
	/** 拖动中的偏移（像素） */
	private float offset, lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float itemHeight;
	private onSelectListener listener;

	public interface onSelectListener {
		void onSelect(String text);
	}

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = 40 * density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * density);
	}

	public void setData(List<String> data) {
		this.data = data;
		// Starts on the middle item, e.g. index 2 of five. An empty list gives 0; onDraw then
		// draws nothing and release reports nothing.
		selected = data.size() / 2;
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		this.listener = listener;
	}

	public void setSelected(int index) {
		if (index >= 0 && index < data.size()) {
			selected = index;
			offset = 0;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for five rows of height (200dp) unless the parent spec limits it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (itemHeight * 5), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		for (int i = 0; i < data.size(); i++) {
			float y = centerY + (i - selected) * itemHeight + offset;
			// Opacity falls linearly with distance from the centre. In a 200px view with 40px
			// rows, a row 70px off centre gets 1 - 70/140 = 0.5.
			float scale = Math.max(0, 1 - Math.abs(y - centerY) / (getHeight() / 2f + itemHeight));
			paint.setColor(i == selected ? Color.rgb(0x33, 0x33, 0x33) : Color.GRAY);
			paint.setAlpha((int) (255 * scale));
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Subtracting the midpoint of ascent and descent centres the text vertically on y.
			canvas.drawText(data.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offset += e.getY() - lastY;
			lastY = e.getY();
			// 偏移超过半行就换到相邻项
			while (offset > itemHeight / 2 && selected > 0) {
				// With 40px rows, a 25px downward drag moves to the previous item and leaves
				// offset at 25 - 40 = -15.
				selected--;
				offset -= itemHeight;
			}
			while (offset < -itemHeight / 2 && selected < data.size() - 1) {
				selected++;
				offset += itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (listener != null && !data.isEmpty()) {
				listener.onSelect(data.get(selected));
			}
			break;
		}
		return true;
	}
}
