/*
 * Base for list adapters whose rows all come from one layout. It serves rows straight from the
 * list it was given and inflates a row only when no recycled view is offered. Each row's holder
 * and item then go to the subclass's convert.
 */
package com.garrotro.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrotro.util.ViewHolder;

/**
 * 通用适配器：每行用 layoutId 生成，由 convert 填写；数据直接读传入的列表
 */
public abstract class CustomAdapter<T> extends BaseAdapter {
	protected Context mContext;
	/**
	 * Not copied, so changes to the caller's list show after notifyDataSetChanged.
	 */
	protected List<T> mDatas;
	private int mLayoutId;

	public CustomAdapter(Context context, List<T> datas, int layoutId) {
		mContext = context;
		mDatas = datas;
		mLayoutId = layoutId;
	}

	public int getCount() {
		return mDatas.size();
	}

	public T getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is expected to carry its ViewHolder as its tag.
		ViewHolder holder = convertView == null
				? new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false))
				: (ViewHolder) convertView.getTag();
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(ViewHolder holder, T t);
}
