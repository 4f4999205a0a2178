/*
 * Adapter for job listings held as string maps. Rows reuse a holder kept in the view's tag and
 * show six fields. A tap on a row opens RecruitDetail with that listing's guid, salary and
 * education.
 */
package com.garrotro.findjob;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotro.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 招聘列表适配器：行显示职位、日期、公司、地区、学历、薪资，点击进入招聘详情（同 JobWode.RecordAdapter）
 */
public class RecruitAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each map uses the keys title, date, company, area, education, salary and guid.
	 */
	private LinkedList<HashMap<String, String>> mListItems;

	public RecruitAdapter(Context context, LinkedList<HashMap<String, String>> mListItems) {
		this.context = context;
		this.mListItems = mListItems;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks getView for a row.
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mListItems != null ? mListItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent, the row root's layout_ attributes are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.job_recruit_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.area = (TextView) convertView.findViewById(R.id.area);
			holder.education = (TextView) convertView.findViewById(R.id.education);
			holder.salary = (TextView) convertView.findViewById(R.id.salary);
			// The tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> map = mListItems.get(position);
		holder.title.setText(map.get("title"));
		holder.date.setText(map.get("date"));
		holder.company.setText(map.get("company"));
		holder.area.setText(map.get("area"));
		holder.education.setText(map.get("education"));
		holder.salary.setText(map.get("salary"));
		// Set again on every bind, so the listener captures the map for the row's current position
		// rather than the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RecruitDetail.class);
				// A missing key yields a null extra.
				intent.putExtra("guid", map.get("guid"));
				intent.putExtra("salary", map.get("salary"));
				intent.putExtra("education", map.get("education"));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView title, date, company, area, education, salary;
	}
}
