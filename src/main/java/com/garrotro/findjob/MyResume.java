/*
 * Lists the current user's resumes, fetched page by page from the job API, and lets the user pick
 * one to submit to the job posting whose guid and companymid arrive in the launching Intent.
 * getInfo fetches a page on a background thread and posts a Message to handler, which builds rows
 * into mListItems on the main thread or shows the empty view. listGen tags each page-1 fetch so
 * that late replies from an earlier load are dropped. selected_guid is shared by the adapter's row
 * clicks and the apply button; applyPosition sends the request, and handler codes 2 and 3 report
 * the result. onStart and pull-down refresh reset the paging state before fetching again.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**   
 * @Description: 投递简历
 */
public class MyResume extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Written by the apply thread and read by the handler for message 2, so it must be set before
	 * that message is sent.
	 */
	private JSONObject obj;
	private JSONArray array;
	/**
	 * Replaced by a new progress dialog on every fetch or apply; the handler dismisses whichever
	 * one is current.
	 */
	private Dialog pBar;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Zero means no page has been shown yet. It is set to the list size once, after the first
	 * non-empty page, and decides between attaching the adapter and notifying it.
	 */
	private int totalCount = 0;
	/**
	 * One-based page number sent to the server.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Generation counter for list loads. Each fetch thread copies it into msg.arg1, and the
	 * handler ignores list replies from an older generation.
	 */
	private int listGen;

	private LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String,String>>();
	ResumeAdapter mAdapter;
	NoScrollListView listview;
	private HttpConn httpget = new HttpConn();
	/**
	 * Empty string means no resume is chosen; otherwise it holds the chosen row's guid.
	 */
	private String selected_guid = "";
	String guid,companymid,username;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only list replies (what 0 and 1) are filtered. Example: two quick refreshes start
			// generations 3 and 4, so when the generation-3 reply arrives listGen is already 4 and
			// that reply is dropped. Apply replies never set arg1, so they always pass.
			if((msg.what == 0 || msg.what == 1) && msg.arg1 != listGen) return;
			pBar.dismiss();
			switch(msg.what) {
				case 0: 
					pBar.dismiss();
					// An empty later page undoes the increment from onFooterRefresh. Example: page
					// 3 comes back empty, pageIndex returns to 2, and the next pull-up asks for
					// page 3 again.
					if(pageIndex > 1) pageIndex--;
					// Shows the empty view only when nothing has loaded yet, so an empty later
					// page leaves the existing rows visible.
					if(totalCount==0) {
						((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
						listview.setVisibility(View.GONE);
					}
					break;
				case 1:
					pBar.dismiss();
					// 显示列表
					((TextView) findViewById(R.id.nocontent)).setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					HashMap<String, String> map;
					JSONArray rows = (JSONArray) msg.obj;
					// A row whose JSON lacks guid or title is still added, holding only the keys
					// stored before the exception.
					for(int i=0;i<rows.length();i++){
						map = new HashMap<String, String>();
						try {
							JSONObject obj = rows.getJSONObject(i);
							map.put("guid", obj.getString("guid"));
							map.put("title", obj.getString("title"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mListItems.add(map);
					}
					 // The first page sets totalCount and attaches the adapter. Later pages only
					 // notify when the list has grown past it. Example: page 1 brings 20 rows, so
					 // totalCount is 20; page 2 grows the list to 40, and 40 > 20 triggers the
					 // notify.
					 if(totalCount == 0){
						 totalCount = mListItems.size();
				         if(mAdapter == null)
				        	mAdapter = new ResumeAdapter(MyResume.this, mListItems);
				         listview.setAdapter(mAdapter);
				     } else if(totalCount > 0 && totalCount < mListItems.size()){
				         if(mAdapter != null)
				        	 mAdapter.notifyDataSetChanged();
				     }
					break;
				case 2: // 申请完毕后
					try {
						// The server's "state" value selects the toast; a state other than the
						// three checked shows nothing.
						String state = obj.getString("state");
						if("ok".equals(state)){
							Toast.makeText(getApplicationContext(), "恭喜您，投递成功", Toast.LENGTH_SHORT).show();
						}else if("error".equals(state)){
							Toast.makeText(getApplicationContext(), "投递失败", Toast.LENGTH_SHORT).show();
						}else if("norepeate".equals(state)){
							Toast.makeText(getApplicationContext(), "该简历已投递过", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 3: 
					Toast.makeText(getApplicationContext(), "系统错误，无法判断当前用户下是是否存在简历", Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_my_resume);
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible again, for example after returning from
		// JobAddResume. Clearing here makes the list reload from page 1 and include any newly
		// added resume.
		array = null;obj = null;
		mListItems.clear();
		// The adapter must be told the list was cleared before the new page arrives, so it does
		// not draw rows that no longer exist.
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		totalCount = 0;
		pageIndex = 1;
		getInfo();
	}
	
	/**
	 * 初始化布局
	 */
	public void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        listview = (NoScrollListView) findViewById(R.id.listview);

		findViewById(R.id.add_resume).setOnClickListener(mylistener);
		findViewById(R.id.apply_position).setOnClickListener(mylistener);
		findViewById(R.id.back).setOnClickListener(mylistener);
	}
	
	/**
	 * 获取简历列表
	 */
	public void getInfo() {
		pBar = new Dialog(MyResume.this,R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        // The posting's identifiers are re-read from the Intent on every fetch and are later sent
        // by applyPosition.
        guid = getIntent().getStringExtra("guid");
        companymid = getIntent().getStringExtra("companymid");
        SharedPreferences myPerferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        username = myPerferences.getString("username", "");
		// Only a page-1 load starts a new generation. Later pages share the current one, so their
		// replies are accepted.
		if(pageIndex == 1) listGen++;
		final int gen = listGen;
		new Thread (){
			public void run() {
				StringBuffer result = httpget.getArray1("/Api/Mobile/job/jobrecord.ashx?showtype=1&companymid=&mid="+username+"&pageIndex="+pageIndex+"&pageSize="+pageSize);
				Message msg = Message.obtain();
				msg.arg1 = gen;
				try {
					// A reply that is not a JSON array is handled the same as an empty page (what
					// 0).
					JSONArray rows = new JSONArray(result.toString());
					msg.obj = rows;
					if(rows.length() > 0)
						msg.what = 1;
					else msg.what = 0;
				} catch (JSONException e) {
					msg.what = 0;
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * 申请该职位
	 */
	public void applyPosition(){
		pBar = new Dialog(MyResume.this,R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        SharedPreferences myPerferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        username = myPerferences.getString("username", "");
		new Thread (){
			public void run() {
				StringBuffer result = httpget.getArray1("/Api/Mobile/job/jobrecord.ashx?showtype=2&mid="+username+"&recguid="+guid+"&resmguid="+selected_guid+"&companymid="+companymid);
				Message msg = Message.obtain();
				// A bare "{}" reply is taken to mean the user has no resume, and is reported with
				// message 3.
				if("{}".equals(result.toString())){
					msg.what = 3;
				}else{
					try {
						// Parsed into the obj field, which the handler reads when message 2
						// arrives.
						obj = new JSONObject(result.toString());
						if(obj != null)
							msg.what = 2;
						else msg.what = 3;
					} catch (JSONException e) {
						msg.what = 3;
					}
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	View.OnClickListener mylistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:  //返回键
					finish();
					break;
				case R.id.add_resume:
					startActivity(new Intent(MyResume.this,JobAddResume.class));
					break;
				case R.id.apply_position:
					LogUtils.log("申请简历 selected_guid: "+selected_guid);
					// The request is only sent once a resume row has been chosen.
					if("".equals(selected_guid)||selected_guid==null)
						Toast.makeText(getApplicationContext(), "请选择简历", Toast.LENGTH_SHORT).show();
					else applyPosition();
					break;
			}
		}
	};
	
	// 头部下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resets to page 1 with no rows shown, so getInfo starts a new generation and the reply
		// rebuilds the list from scratch.
		pageIndex = 1;totalCount = 0;
		mListItems.clear();
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		getInfo();
		// The header hides after one second whether or not the fetch has finished; the progress
		// dialog covers the rest of the wait.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	
	// 底部上拉加载刷新
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advances to the next page; handler case 0 steps back if that page turns out empty.
		pageIndex++;
		getInfo();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}
	
	/**
	 * 简历列表适配器
	 */
	public class ResumeAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Replaced in the constructor by the activity's own list, so both share one list.
		 */
		private LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
		
		public ResumeAdapter(Context context, LinkedList<HashMap<String, String>> mListItems) {
			this.mListItems = mListItems;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return (mListItems != null ? mListItems.size(): 0);
		}

		@Override
		public Object getItem(int position) {
			return (mListItems != null ? mListItems.get(position): null);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, which is consistent only while rows are appended or the
			// whole list is cleared.
			return (mListItems != null ? position: 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.job_my_resume_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mListItems.get(position).get("title"));
			// The checkbox is found again on every call rather than kept in the holder.
			final CheckBox checkbox2 = (CheckBox) convertView.findViewById(R.id.checkbox);
			final String guid = mListItems.get(position).get("guid");
			// Recycled row views keep their old check state, so it is reset from selected_guid
			// each time.
			if(selected_guid.equals(guid)){
				checkbox2.setChecked(true);
			}else{
				checkbox2.setChecked(false);
			}
			// 列表点击事件
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Single-selection toggle. With nothing selected, the tapped row becomes the
					// choice. Tapping a different row switches the choice and redraws the list so
					// the previous checkbox clears. Tapping the chosen row again clears the
					// choice.
					if("".equals(selected_guid)||selected_guid==null){ // 未选中
						selected_guid = guid;
						checkbox2.setChecked(true);
					}else{ // 已选中
						if(!selected_guid.equals(guid)){
							selected_guid = guid;
							checkbox2.setChecked(true);
							notifyDataSetChanged();
						}else{
							selected_guid = "";
							checkbox2.setChecked(false);
						}
					}
				}
			});
			return convertView;
		}
		
		private class ViewHolder{
			TextView title;
		}
	}
	
}
