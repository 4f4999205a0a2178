/*
 * Shows a paged list of comments for one life-service entry, identified by the "guid" intent
 * extra. The list supports pull-down refresh and pull-up loading. getData fetches one page of ten
 * on a worker thread and stores the parsed array in jsonArray, then posts a message to handler. On
 * the main thread, handler chooses between the list and the empty view, clears the rows for page
 * 1, and calls initLayout. initLayout appends rows to mListItems, which MyAdapter renders.
 * pageIndex is the shared cursor: the refresh callbacks set it before loading, and handler steps
 * it back when a request fails to parse.
 */
package com.garrotro.localservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 该Activity实现了生活服务的评论列表。
 * 
 */
@SuppressLint("NewApi")
public class LocalServiceCommentList extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private HttpConn httpget = new HttpConn();
	/**
	 * Written by the worker thread and read by handler on the main thread; the message send orders
	 * the two, and it always holds only the latest page.
	 */
	private JSONArray jsonArray;
	private PullToRefreshView mPullToRefreshView;
	private Dialog pBar;
	/**
	 * Accumulates rows across pages; each map holds the keys createmerber, content and createtime.
	 */
	LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>(); 
	MyAdapter mAdapter;
	NoScrollListView listview;
	String guid;
	/**
	 * Page numbers start at 1; page 1 is the one that replaces rather than extends the list.
	 */
	int pageIndex=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_service_comment_list);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		listview = (NoScrollListView)findViewById(R.id.listview);
		
		findViewById(R.id.back).setOnClickListener(mListener);
		getData(pageIndex);
		
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * index is final so the anonymous thread can capture it. With no guid no request is made and
	 * the empty view is shown at once.
	 */
	void getData(final int index){
		guid = getIntent().getStringExtra("guid");
		if(guid!=null){
			pBar = new Dialog(this, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
			new Thread() {
				public void run() {// 请求评论列表，结果交给handler处理
					Message message = Message.obtain();
					StringBuffer result;
					try {
						result = httpget.getArray1("/Api/Mobile/GetServiceLifeComment.ashx?ServiceLifeGuid="+guid+"&PageIndex="+index+"&PageSize=10&type=getservicelifecomment");
						jsonArray = new JSONObject(result.toString())
								.getJSONArray("GetServiceLifeList");
						// Set only if parsing succeeds; on a JSONException what stays 0, and the
						// message is still sent, so the dialog is always dismissed and the default
						// branch runs.
						message.what = 1;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			}.start();
		}else{
			findViewById(R.id.main_pull_refresh_view).setVisibility(View.GONE);
			findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
		}
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			pBar.dismiss();
			
			switch (msg.what) {
				case 1:
					if (jsonArray != null && jsonArray.length() > 0) {
						findViewById(R.id.main_pull_refresh_view).setVisibility(View.VISIBLE);
						findViewById(R.id.nocontent).setVisibility(View.GONE);
						
						// Page 1 comes from the first load or a pull-down refresh, so old rows are
						// dropped before the new page is appended.
						if(pageIndex==1){
							mListItems.clear();
						}
						initLayout();
					} else {
						// An empty later page leaves the existing rows and the current pageIndex
						// untouched; only an empty first page switches to the no-content view.
						if(pageIndex==1){
							findViewById(R.id.main_pull_refresh_view).setVisibility(View.GONE);
							findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
						}
					}
					break;
				default:
					// Undoes the increment from onFooterRefresh after a failed page, so the next
					// pull-up asks for the same page again. For example, a failure on page 3
					// leaves pageIndex at 2.
					if (pageIndex > 1) {
						pageIndex--;
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	void initLayout(){
		// Each object becomes one row. If a key is missing, the map keeps whatever keys were read
		// before the exception and is still added, so that row shows blank fields.
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			JSONObject obj = null;
			try {
				obj = jsonArray.getJSONObject(i);
				map.put("createmerber", obj.getString("createmerber"));
				map.put("content", obj.getString("content"));
				map.put("createtime", obj.getString("createtime"));
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			mListItems.add(map);
		}
		// The adapter is attached once; later pages only notify it, so the list reads the grown
		// mListItems.
		if (mAdapter == null) {
			mAdapter = new MyAdapter();
			listview.setAdapter(mAdapter);
		}else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// 返回到主界面
					finish();
					break;

				default:
					break;
			}
		}
	};
	
    @Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上拉刷新
		pageIndex++;
		getData(pageIndex);
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 下拉刷新
		pageIndex = 1;
		getData(pageIndex);
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			// Views inflated once are tagged with a holder of their three text fields, and
			// recycled views reuse it instead of searching the layout again.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.local_service_comment_list_item, null);
				
				holder.name = ((TextView)convertView.findViewById(R.id.name));//name
				holder.content = ((TextView)convertView.findViewById(R.id.content));//content
				holder.createtime = ((TextView)convertView.findViewById(R.id.createtime));//createtime
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mListItems.get(postion).get("createmerber"));
			holder.content.setText(mListItems.get(postion).get("content"));
			holder.createtime.setText(mListItems.get(postion).get("createtime"));

			return convertView;
		}

		private class ViewHolder {
		    TextView name,content,createtime;
		}
		
	}

}
