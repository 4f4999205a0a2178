/*
 * A LinearLayout that inflates one cart item layout and exposes its child views through getters
 * and setters. Those views are a check box, image, name, buy and market price texts, minus and
 * plus buttons around a quantity field, a specification text and a count text. All three
 * constructors end in intViews, so the views exist as soon as the object is built. The view also
 * holds a group and child position that the caller sets to say which data it shows.
 */
package com.garrotro.expandlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.R;

/**
 * Row view for one child item, built only in code through constructors that take a listener first.
 */
@SuppressLint({ "NewApi", "ViewConstructor" })
public class ChildView extends LinearLayout {
	/** 是否选中孩子 */
	private CheckBox selectChild;
	/** 图标展现 */
	private ImageView childImage;
	/** 展现名称 */
	private TextView childName;
	/** 购买价格 */
	private TextView BuyPrice;
	/** 市场价格 **/
	private TextView MarketPrice;
	/** S码、M码 、L码 **/
	private TextView S_N;
	/** 数量增加 **/
	private Button add;
	/** 数量减少 **/
	private Button jian;
	/** 数量展现 **/
	private EditText Number;
	/** 数量展现加 + - **/
	private LinearLayout Numberchange;
	/** 长度展现 **/
	private TextView count;

	public Button getAdd() {
		return add;
	}

	public void setAdd(Button add) {
		this.add = add;
	}

	public Button getJian() {
		return jian;
	}

	public void setJian(Button jian) {
		this.jian = jian;
	}

	public EditText getNumber() {
		return Number;
	}

	public void setNumber(EditText number) {
		Number = number;
	}

	public LinearLayout getNumberchange() {
		return Numberchange;
	}

	public void setNumberchange(LinearLayout numchange) {

		Numberchange = numchange;
	}

	public TextView getBuyPrice() {
		return BuyPrice;
	}

	public void setBuyPrice(TextView buyPrice) {
		BuyPrice = buyPrice;
	}

	public TextView getMarketPrice() {
		return MarketPrice;
	}

	public void setMarketPrice(TextView marketprice) {
		this.MarketPrice = marketprice;
	}

	// Callbacks that carry the group and child positions of an item when it is checked or
	// unchecked.
	public interface OnChildClickListener {
		void onChildChecked(int groupPosition, int childPosition);

		void onChildUnChecked(int groupPosition, int childPosition);
	}

	public ChildView(OnChildClickListener listener, Context context) {
		this(listener, context, null);
	}

	public ChildView(OnChildClickListener listener, Context context,
			AttributeSet attrs) {
		this(listener, context, attrs, 0);
	}

	// Calls intViews right after super, so every getter returns a found view from construction on.
	public ChildView(OnChildClickListener listener, Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs);
		intViews();
	}

	/**
	 * 提供控件内元素信息
	 */
	public void intViews() {
		/** 形成层次布局 **/
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.copyitem_cart2, null, false);
		// The layout is inflated without a parent and with attachToRoot false, so it must be added
		// here. The lookups below search only that inflated tree.
		addView(v);
		selectChild = (CheckBox) v.findViewById(R.id.check);
		childImage = (ImageView) v.findViewById(R.id.imageView1);
		childName = (TextView) v.findViewById(R.id.textView1);
		BuyPrice = (TextView) v.findViewById(R.id.textView2);
		MarketPrice = (TextView) v.findViewById(R.id.marketprice);
		// The decrease button, quantity field and increase button use ids textView3, textView4 and
		// textView5 in that order.
		jian = (Button) v.findViewById(R.id.textView3);
		Number = (EditText) v.findViewById(R.id.textView4);
		Numberchange = (LinearLayout) v.findViewById(R.id.numchange);
		add = (Button) v.findViewById(R.id.textView5);
		S_N = (TextView) v.findViewById(R.id.S_N);
		count = (TextView) v.findViewById(R.id.count);
	}

	/** 当前数据在列表中的组位置 */
	private int groupPosition;

	public int getGroupPosition() {
		return groupPosition;
	}

	// Group and child positions default to 0 and change only through these setters. A caller
	// reusing the view must set both again before using them in callbacks.
	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public int getChildPosition() {
		return childPosition;
	}

	public void setChildPosition(int childPosition) {
		this.childPosition = childPosition;
	}

	/** 当前数据在列表中的子位置 */
	private int childPosition;

	public CheckBox getSelectChild() {
		return selectChild;
	}

	// Each setter of this kind replaces only the field reference. It does not add the new view to
	// the layout or remove the inflated one.
	public void setSelectChild(CheckBox selectChild) {
		this.selectChild = selectChild;
	}

	public ImageView getChildImage() {
		return childImage;
	}

	public void setChildImage(ImageView childImage) {
		this.childImage = childImage;
	}

	public TextView getChildName() {
		return childName;
	}

	public void setChildName(TextView childName) {
		this.childName = childName;
	}

	public TextView getS_N() {
		return S_N;
	}

	public void setS_N(TextView s_N) {
		S_N = s_N;
	}

	public TextView getCount() {
		return count;
	}

	public void setCount(TextView count) {
		this.count = count;
	}

}
