/*
 * Group header view for one shop in the cart: it inflates item_cart2 into itself and exposes the
 * checkbox, the name text and the rl area so the caller can bind them. It also stores the group
 * position that the caller assigns through setGroupPosition.
 */
package com.garrotro.expandlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.R;

/**
 * 购物车里一个店铺的组头：勾选框、店铺名，点击 rl 打开店铺。
 */
@SuppressLint("ViewConstructor")
public class GroupView extends LinearLayout {
	private CheckBox selectGroup;
	private TextView groupName;
	private View rl;
	private int groupPosition;

	public interface OnGroupClickListener {
		void onGroupChecked(int groupPosition);

		void onGroupUnChecked(int groupPosition);
	}

	public GroupView(OnGroupClickListener listener, Context context) {
		super(context);
		// attachToRoot is true, so the layout becomes this view's content and v is this view
		// itself.
		View v = LayoutInflater.from(context).inflate(R.layout.item_cart2, this, true);
		selectGroup = (CheckBox) v.findViewById(R.id.checkbox_select_group);
		groupName = (TextView) v.findViewById(R.id.textview_group_name);
		rl = v.findViewById(R.id.rl);
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public CheckBox getSelectGroup() {
		return selectGroup;
	}

	public TextView getGroupName() {
		return groupName;
	}

	public View getRl() {
		return rl;
	}
}
