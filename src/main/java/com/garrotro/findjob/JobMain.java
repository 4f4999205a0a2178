/*
 * Shows a paged list of job postings fetched over HTTP, with pull-down to reload and pull-up to
 * load the next page. getInfo shows a progress dialog and starts a worker thread that requests the
 * page named by pageIndex and pageSize. That thread stores the parsed array in a shared field and
 * posts a message to handler on the main thread. handler either shows the empty state or calls
 * dolist, which turns each JSON object into a map of display strings appended to mListItems.
 * totalCount stays zero until the first non-empty page binds the adapter; later pages only notify
 * it.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garrotro.FaXian;
import com.garrotro.R;
import com.garrotro.UserLogin;
import com.garrotro.util.HttpConn;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobMain extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	
	// 首次加载的条数
	private int totalCount = 0;
	// 当前页标
	private int pageIndex = 1;
	// 每页显示的数据
	private int pageSize = 20;
	// 招聘列表
	private LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
	// 下拉刷新
	private PullToRefreshView mPullToRefreshView;
	// 获取http链接
	private HttpConn httpget = new HttpConn();
	/**
	 * Written by the worker thread in getInfo and read by dolist on the main thread once the
	 * message arrives; each request replaces it, so it holds only the latest page.
	 */
	private JSONArray array;
	// 加载提示框
	private Dialog pBar;
	// 适配器
	RecruitAdapter mAdapter;
	// listview
	NoScrollListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_main);
		initLayout();
		// Runs after initLayout because handler and dolist use listview and the nocontent view
		// found there.
		getInfo();
	}

	@Override
	protected void onDestroy() {
		// pBar is null until getInfo first runs; dismissing here keeps a showing dialog from
		// outliving the activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	public void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listview = (NoScrollListView) findViewById(R.id.listview);
		findViewById(R.id.jobSearchRl).setOnClickListener(mylistener);
		findViewById(R.id.jobWodeRl).setOnClickListener(mylistener);
		findViewById(R.id.back).setOnClickListener(mylistener);
	}

	public void getInfo() {
		// 显示提示
		pBar = new Dialog(JobMain.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		// The request runs off the main thread, and its outcome goes back through handler because
		// only the main thread may touch views.
		new Thread() {
			@Override
			public void run() {
				StringBuffer result = httpget.getArray1("/Api/Mobile/job/joblist.ashx?pageIndex="
						+ pageIndex + "&pageSize=" + pageSize);
				Message msg = Message.obtain();
				try {
					array = new JSONArray(result.toString());
					if (array.length() > 0) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					// A response that is not a JSON array is treated the same as an empty page.
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before the switch so both outcomes close the dialog.
			pBar.dismiss();
			switch (msg.what) {
			// 没有招聘信息
			case 0:
				pBar.dismiss();
				// Undoes the increment from onFooterRefresh: a pull-up from page 1 asks for page
				// 2, and if that is empty pageIndex returns to 1, so the next pull-up asks for
				// page 2 again.
				if (pageIndex > 1)
					pageIndex--;
				// The empty-state text replaces the list only when nothing has been loaded; an
				// empty later page leaves the current list visible.
				if (totalCount == 0) {
					((TextView) findViewById(R.id.nocontent))
							.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
				break;
			case 1:
				dolist();
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener mylistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.jobSearchRl:
				startActivity(new Intent(JobMain.this, JobSearch.class));
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				break;
			case R.id.jobWodeRl:
				SharedPreferences preferences1 = PreferenceManager
		                .getDefaultSharedPreferences(getApplicationContext());  
				// A missing key counts as not logged in, which sends the user to the login screen.
				boolean islogin = preferences1.getBoolean("islogin", false);
                if(islogin){
                	startActivity(new Intent(JobMain.this, JobWode.class));
    				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    			}else{
					Intent intent1 = new Intent(getApplicationContext(),UserLogin.class);	
					intent1.putExtra("jobwode", "");
					startActivity(intent1);
    			}  
				break;
			case R.id.back:
	        	 startActivity(new Intent(JobMain.this, FaXian.class));
				finish();
				break;
			}
		}

	};

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 刷新时清空信息
		pageIndex = 1;
		// Resetting totalCount makes dolist take its first-page branch and rebind the adapter on
		// the next response.
		totalCount = 0;
		mListItems.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		getInfo();
		// The refresh indicator is hidden after a fixed 1000 ms, whether or not the request has
		// finished.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 获取下一页信息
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
	 * Appends the current page to mListItems; if a key is missing, getString throws and the catch
	 * leaves that row's map partly filled, but it is still added.
	 */
	private void dolist() {
		((TextView) findViewById(R.id.nocontent)).setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);

		for (int i = 0; i < array.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			JSONObject obj;
			try {
				String date = "";
				String education = "";
				String salary = "";
				obj = array.getJSONObject(i);
				map.put("guid", obj.getString("guid"));
				map.put("title", obj.getString("jobname"));
				date = obj.getString("audittime");
				if (date !=null) {
					// 只保留日期部分
					int space = date.indexOf(" ");
					if (space >= 0) {
						date = date.substring(0, space);
					}
				} else {
					date = "";
				}
				map.put("date", date);
				map.put("company", obj.getString("companyname"));
				map.put("area", obj.getString("address"));
				// 学历代码转为文字
				education = obj.getString("education");
				// Codes "1" to "7" map to education levels, an empty code means no requirement,
				// and any other code shows as blank.
				switch (education) {
				case "":
					education = "不限";
					break;
				case "1":
					education = "高中";
					break;
				case "2":
					education = "技校";
					break;
				case "3":
					education = "中专";
					break;
				case "4":
					education = "大专";
					break;
				case "5":
					education = "本科";
					break;
				case "6":
					education = "硕士";
					break;
				case "7":
					education = "博士";
					break;
				default:
					education = "";
					break;
				}
				map.put("education", education);
				// 薪资代码转为文字
				salary = obj.getString("treatment");
				// Codes "1" to "9" map to salary bands, an empty code means no limit, and any
				// other code shows as blank.
				switch (salary) {
				case "":
					salary = "不限";
					break;
				case "1":
					salary = "1000元以下";
					break;
				case "2":
					salary = "1000-2000元";
					break;
				case "3":
					salary = "2000-3000元";
					break;
				case "4":
					salary = "3000-5000元";
					break;
				case "5":
					salary = "5000-8000元";
					break;
				case "6":
					salary = "8000-12000元";
					break;
				case "7":
					salary = "12000-20000元";
					break;
				case "8":
					salary = "20000-25000元";
					break;
				case "9":
					salary = "25000元以上";
					break;
				default:
					salary = "";
					break;
				}
				map.put("salary", salary);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mListItems.add(map);
		}
		// The adapter keeps a reference to mListItems, so later pages and the clear in
		// onHeaderRefresh only need notifyDataSetChanged.
		if (totalCount == 0) {
			totalCount = mListItems.size();

			if (mAdapter == null)
				mAdapter = new com.garrotro.findjob.RecruitAdapter(JobMain.this,
						mListItems);
			listview.setAdapter(mAdapter);
		} else if (totalCount > 0 && totalCount < mListItems.size()) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
}
