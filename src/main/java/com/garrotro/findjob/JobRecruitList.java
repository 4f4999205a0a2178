/*
 * Displays a paged list of jobs from the server's job list endpoint, narrowed by filter values
 * passed in the launching Intent or chosen from the tab bar. onCreate reads the Intent and views,
 * then starts one background fetch of the filter categories and one of page 1. Both threads report
 * back through one Handler on the UI thread: msg.what 2 or 3 for categories, 0 or 1 for job pages.
 * Job pages accumulate in mListItems, while pageIndex, totalCount and listGen track the next page,
 * whether a first page has been shown and which list a reply belongs to. Any change that starts a
 * new list must set pageIndex to 1, zero totalCount and clear mListItems before calling getInfo,
 * as both existing reset paths do.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.DeliveryProvince;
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

public class JobRecruitList extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private PullToRefreshView mPullToRefreshView;
	NoScrollListView listview;
	RecruitAdapter mAdapter;
	/**
	 * Size of mListItems after the first page was shown. 0 means no page is shown yet for the
	 * current list, which doList and the empty-reply branch of the handler use to tell a first
	 * page from a later one.
	 */
	public int totalCount = 0;
	/**
	 * Page that getInfo asks for next, starting at 1 and sent with pageSize in every job list
	 * query. The footer pull raises it, and an empty reply lowers it again.
	 */
	public int pageIndex=1;
	public int pageSize=20;
	/**
	 * Cleared and refilled in place rather than replaced, and this same object is handed to
	 * RecruitAdapter in doList.
	 */
	public LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
	private HttpConn httpget = new HttpConn();
	/**
	 * Page array handed from the handler to doList. It is set only from a message with what 1.
	 */
	private JSONArray array;
	/**
	 * Raised for each page-1 request. Each job list message carries in arg1 the value that was
	 * current when its request started.
	 */
	private int listGen;
	Intent intent;
	/**
	 * Filter values read into the query each time getInfo's thread runs. Any still null then
	 * become empty strings, so every parameter is always sent, empty when unset.
	 */
	public String xl_id;
	public String publish_time;
	public String zhiye_ids;
	public String area_id;
	public String xz_id;
	public String hangye_ids;
	public String jy_id;
	public String searchStr;
	TextView area_tv,salary_tv,education_tv,more_tv;
	ImageView area_trigon,salary_trigon,education_trigon,more_trigon;
	ImageView area_line,salary_line,education_line,more_line;
	/**
	 * Parsed on the findShuXing thread and read by the handler only after message 3 arrives.
	 */
	private JSONObject jsonObject;
	private JSONArray jsonArray1,jsonArray2,jsonArray3,jsonArray4;
	/**
	 * Id/name option lists built from jsonObject in handler case 3. They stay null until then, and
	 * mylistener passes them to the popups as they are at click time.
	 */
	LinkedList<HashMap<String, String>> mapList_xz,mapList_xl,mapList_time,mapList_jy;
	LinearLayout tab_ll;
	/**
	 * Bottom edge of the tab bar in pixels, recorded on every tab click.
	 */
	int y_top;
	/**
	 * Progress dialog from the latest getInfo call. Each call creates a new one and replaces this
	 * reference.
	 */
	private Dialog pBar;
	/**
	 * Order matters: initLayout reads the filter extras and binds the views that getInfo and the
	 * handler use before either background request starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_recruit_list);
		initLayout();
		findShuXing();
		getInfo();
	}

	/**
	 * Dismissing here keeps the progress dialog from outliving the activity's window if a request
	 * is still pending.
	 */
	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	public void initLayout(){
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listview = (NoScrollListView) findViewById(R.id.listview);
		
		intent = getIntent();
		// Any of these extras may be absent and stay null until getInfo sends them as empty
		// strings.
		area_id = intent.getStringExtra("area_id");
		zhiye_ids = intent.getStringExtra("zhiye_ids");
		hangye_ids = intent.getStringExtra("hangye_ids");
		searchStr = intent.getStringExtra("searchStr");
		LogUtils.log("area_id: "+area_id);
		LogUtils.log("zhiye_ids: "+zhiye_ids);
		LogUtils.log("hangye_ids: "+hangye_ids);
		LogUtils.log("searchStr: "+searchStr);

		// One shared listener handles the back button and the four filter tabs by view id.
		findViewById(R.id.back).setOnClickListener(mylistener);
		
		findViewById(R.id.area_ll).setOnClickListener(mylistener);
		findViewById(R.id.salary_ll).setOnClickListener(mylistener);
		findViewById(R.id.education_ll).setOnClickListener(mylistener);
		findViewById(R.id.more_ll).setOnClickListener(mylistener);
		
		area_tv = (TextView) findViewById(R.id.area_tv);
		salary_tv = (TextView) findViewById(R.id.salary_tv);
		education_tv = (TextView) findViewById(R.id.education_tv);
		more_tv = (TextView) findViewById(R.id.more_tv);
		
		area_trigon = (ImageView) findViewById(R.id.area_trigon);
		salary_trigon = (ImageView) findViewById(R.id.salary_trigon);
		education_trigon = (ImageView) findViewById(R.id.education_trigon);
		more_trigon = (ImageView) findViewById(R.id.more_trigon);
		
		area_line = (ImageView) findViewById(R.id.area_line);
		salary_line = (ImageView) findViewById(R.id.salary_line);
		education_line = (ImageView) findViewById(R.id.education_line);
		more_line = (ImageView) findViewById(R.id.more_line);
		
		tab_ll = (LinearLayout) findViewById(R.id.tab_ll);
	}
	
	
	public void getInfo(){
		// A new progress dialog is shown for every request and stays up until a job list reply for
		// the current list reaches the handler.
		pBar = new Dialog(this, R.style.dialog);
    	pBar.setContentView(R.layout.progress);
    	pBar.show();
		// A request for page 1 starts a new list, so responses for the earlier list are dropped.
		if(pageIndex==1)listGen++;
		// Captured as a final local so the thread tags its reply with the list it was started for,
		// not whatever listGen holds when the reply is sent.
		final int gen = listGen;
	      new Thread() {
	    	  public void run() {
					if(xl_id==null)xl_id="";
					if(publish_time==null)publish_time="";
					if(zhiye_ids==null)zhiye_ids="";
					if(area_id==null)area_id="";
					if(xz_id==null)xz_id="";
					if(hangye_ids==null)hangye_ids="";
					if(jy_id==null)jy_id="";
					if(searchStr==null)searchStr="";
					// Each value is percent-encoded with Uri.encode, so spaces, commas and other
					// reserved characters in ids or search text do not break the query. For
					// example, a searchStr of "a b" is sent as search=a%20b.
					StringBuffer result = httpget.getArray1("/Api/Mobile/job/joblist.ashx?pageIndex="+pageIndex+"&pageSize="+pageSize+"&xl="+Uri.encode(xl_id)+"&time="+Uri.encode(publish_time)+"&zwcode="+Uri.encode(zhiye_ids)+"&qy="+Uri.encode(area_id)+"&xz="+Uri.encode(xz_id)+"&hy="+Uri.encode(hangye_ids)+"&gz="+Uri.encode(jy_id)+"&search="+Uri.encode(searchStr));
	   				Message msg = Message.obtain();
	   				// The handler compares this generation with listGen before using the reply.
	   				msg.arg1 = gen;
	   				try {
	   					// The parsed array travels in msg.obj, and the handler stores it in the field
	   					// that doList reads on the UI thread. msg.what is 1 only for a non-empty
	   					// array. Both an empty array and a parse failure give 0.
	   					JSONArray parsed = new JSONArray(result.toString());
	   					msg.obj = parsed;
	   					if(parsed.length()>0){
	   						msg.what = 1;
	   					}else{
	   						msg.what = 0;
	   					}
						handler.sendMessage(msg);
					} catch (JSONException e) {
						msg.what = 0;
						handler.sendMessage(msg);
			    	        }
	    	  };
	      }.start();
	}
	/**
	 * Fetches the filter option categories off the UI thread. A body of exactly "{}", or one that
	 * fails to parse as an object, sends message 2. Otherwise the object is stored in jsonObject
	 * before message 3 is sent, so the handler finds it set.
	 */
	private void findShuXing(){
		new Thread() {
	    	  public void run() {
	    		  Message message = Message.obtain();
	    	        try {
	    	        	StringBuffer result = httpget.getArray1("/api/mobile/job/jobCategory.ashx?showtype=0");
	    	        	if("{}".equals(result.toString())||result.toString()==null){
	    	        		message.what = 2;
	    	        	}else{
	    	        		jsonObject = new JSONObject(result.toString());
	    	        		message.what = 3;
	    	        	}
	  	         }catch (JSONException e) {
	  	        	 message.what = 2;
	  	        	e.printStackTrace();
	  	        }
	    	        handler.sendMessage(message);
	    	  }
	      }.start();
	}
	
	/**
	 * Restarts the list at page 1. Because pageIndex is 1, getInfo raises listGen, so replies
	 * still in flight for the old pages are dropped. The header spinner closes after a fixed 1000
	 * ms whatever the reply state, and the progress dialog covers the real wait.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageIndex = 1;
		totalCount = 0;
		mListItems.clear();
		// Notifying right after clearing keeps the adapter from showing items that are no longer
		// in the list.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		getInfo();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
					//刷新完成
					mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	/**
	 * Asks for the next page of the same list. pageIndex is above 1, so listGen is unchanged and
	 * the reply is accepted. If that page comes back empty, the handler steps pageIndex back, for
	 * example from 3 to 2, so the next pull asks for page 3 again.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上拉加载更多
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
	 * Each tab first highlights itself through changeAppearance. The area tab opens
	 * DeliveryProvince for a result, which onActivityResult handles. Salary and education open a
	 * ParamsPopupWindow over tab_ll with their option list and key, and the more tab opens a
	 * two-level popup with mapList_time and mapList_jy.
	 */
	View.OnClickListener mylistener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			y_top = tab_ll.getBottom();
			LogUtils.log("y_top: "+y_top);
			switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.area_ll:
				changeAppearance(1);
				intent = new Intent(getApplicationContext(), DeliveryProvince.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.salary_ll:
				changeAppearance(2);
	            ParamsPopupWindow pd_xz = new ParamsPopupWindow(JobRecruitList.this, tab_ll,mapList_xz,"xz_id");
	            pd_xz.show();
				break;
			case R.id.education_ll:
				changeAppearance(3);
				ParamsPopupWindow pd_xl = new ParamsPopupWindow(JobRecruitList.this, tab_ll,mapList_xl,"xl_id");
				pd_xl.show();
				break;
			case R.id.more_ll:
				changeAppearance(4);
				ParamsTwoLevelsPopupWindow pd_time = new ParamsTwoLevelsPopupWindow(JobRecruitList.this, tab_ll, mapList_time,mapList_jy);
				pd_time.show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Marks tab i (1 area, 2 salary, 3 education, 4 more) as selected. Its label turns lightred2,
	 * its underline lightred4 at 2 pixels high and its triangle qh_trigon_on. The other three go
	 * back to color_text_mid, color_line at 1 pixel and qh_trigon_om. Any other i changes nothing.
	 */
	public void changeAppearance(int i){
		switch(i){
		case 1:
			area_tv.setTextColor(getResources().getColor(R.color.lightred2));
			salary_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			education_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			more_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			
			area_line.setBackgroundResource(R.color.lightred4);
			salary_line.setBackgroundResource(R.color.color_line);
			education_line.setBackgroundResource(R.color.color_line);
			more_line.setBackgroundResource(R.color.color_line);
			
			area_trigon.setBackgroundResource(R.drawable.qh_trigon_on);
			salary_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			education_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			more_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
						
			// LayoutParams heights are raw pixels, not dp, so the selected underline is exactly
			// twice as thick as the others on any screen.
			ViewGroup.LayoutParams area_line_para = area_line.getLayoutParams();
			area_line_para.height = 2;
			area_line.setLayoutParams(area_line_para);
			ViewGroup.LayoutParams salary_line_para = salary_line.getLayoutParams();
			salary_line_para.height = 1;
			salary_line.setLayoutParams(salary_line_para);
			ViewGroup.LayoutParams education_line_para = education_line.getLayoutParams();
			education_line_para.height = 1;
			education_line.setLayoutParams(education_line_para);
			ViewGroup.LayoutParams more_line_para = more_line.getLayoutParams();
			more_line_para.height = 1;
			more_line.setLayoutParams(more_line_para);
			
			break;
		case 2:
			area_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			salary_tv.setTextColor(getResources().getColor(R.color.lightred2));
			education_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			more_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			
			area_line.setBackgroundResource(R.color.color_line);
			salary_line.setBackgroundResource(R.color.lightred4);
			education_line.setBackgroundResource(R.color.color_line);
			more_line.setBackgroundResource(R.color.color_line);
			
			area_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			salary_trigon.setBackgroundResource(R.drawable.qh_trigon_on);
			education_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			more_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			
			ViewGroup.LayoutParams area_line_para1 = area_line.getLayoutParams();
			area_line_para1.height = 1;
			area_line.setLayoutParams(area_line_para1);
			ViewGroup.LayoutParams salary_line_para1 = salary_line.getLayoutParams();
			salary_line_para1.height = 2;
			salary_line.setLayoutParams(salary_line_para1);
			ViewGroup.LayoutParams education_line_para1 = education_line.getLayoutParams();
			education_line_para1.height = 1;
			education_line.setLayoutParams(education_line_para1);
			ViewGroup.LayoutParams more_line_para1 = more_line.getLayoutParams();
			more_line_para1.height = 1;
			more_line.setLayoutParams(more_line_para1);
			
			
			break;
		case 3:
			area_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			salary_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			education_tv.setTextColor(getResources().getColor(R.color.lightred2));
			more_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			
			area_line.setBackgroundResource(R.color.color_line);
			salary_line.setBackgroundResource(R.color.color_line);
			education_line.setBackgroundResource(R.color.lightred4);
			more_line.setBackgroundResource(R.color.color_line);
			
			area_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			salary_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			education_trigon.setBackgroundResource(R.drawable.qh_trigon_on);
			more_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			
			ViewGroup.LayoutParams area_line_para2 = area_line.getLayoutParams();
			area_line_para2.height = 1;
			area_line.setLayoutParams(area_line_para2);
			ViewGroup.LayoutParams salary_line_para2 = salary_line.getLayoutParams();
			salary_line_para2.height = 1;
			salary_line.setLayoutParams(salary_line_para2);
			ViewGroup.LayoutParams education_line_para2 = education_line.getLayoutParams();
			education_line_para2.height = 2;
			education_line.setLayoutParams(education_line_para2);
			ViewGroup.LayoutParams more_line_para2 = more_line.getLayoutParams();
			more_line_para2.height = 1;
			more_line.setLayoutParams(more_line_para2);
			
			
			break;
		case 4:
			area_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			salary_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			education_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
			more_tv.setTextColor(getResources().getColor(R.color.lightred2));
			
			area_line.setBackgroundResource(R.color.color_line);
			salary_line.setBackgroundResource(R.color.color_line);
			education_line.setBackgroundResource(R.color.color_line);
			more_line.setBackgroundResource(R.color.lightred4);
			
			area_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			salary_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			education_trigon.setBackgroundResource(R.drawable.qh_trigon_om);
			more_trigon.setBackgroundResource(R.drawable.qh_trigon_on);
			
			ViewGroup.LayoutParams area_line_para3 = area_line.getLayoutParams();
			area_line_para3.height = 1;
			area_line.setLayoutParams(area_line_para3);
			ViewGroup.LayoutParams salary_line_para3 = salary_line.getLayoutParams();
			salary_line_para3.height = 1;
			salary_line.setLayoutParams(salary_line_para3);
			ViewGroup.LayoutParams education_line_para3 = education_line.getLayoutParams();
			education_line_para3.height = 1;
			education_line.setLayoutParams(education_line_para3);
			ViewGroup.LayoutParams more_line_para3 = more_line.getLayoutParams();
			more_line_para3.height = 2;
			more_line.setLayoutParams(more_line_para3);
			
			break;
		}
	}
	
	/**
	 * Created with the activity on the UI thread, so every branch may touch views. Codes 0 and 1
	 * come from getInfo, and codes 2 and 3 come from findShuXing.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Job list responses for an earlier list are dropped. Only job list responses close
			// the progress dialog.
			if ((msg.what == 0 || msg.what == 1) && msg.arg1 != listGen) return;
			if (msg.what == 0 || msg.what == 1) pBar.dismiss();
			switch (msg.what) {
			case 0: // 没有数据
				pBar.dismiss();
				// Undoes the footer's increment so the empty page is retried on the next pull.
				// Page 1 is never lowered.
				if(pageIndex>1)pageIndex--;
				if (totalCount == 0) { //如果加载第一页，没有数据
					// With nothing shown yet, the empty-state text replaces the list. An empty
					// later page leaves the items already shown in place.
					TextView nocontent = (TextView) findViewById(R.id.nocontent);
					nocontent.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
	
				break;
			case 1: // 有数据
				array = (JSONArray) msg.obj;
				doList();
				break;
			case 2:
				LogUtils.log("获取属性失败");
				break;
			case 3:
				try{
					// If any of the four keys is missing, no list is built. If an entry lacks id
					// or name, the list being filled keeps the entries before it and the lists
					// after it are not built.
					jsonArray1 = jsonObject.getJSONArray("job_xz");
					jsonArray2 = jsonObject.getJSONArray("job_xl");
					jsonArray3 = jsonObject.getJSONArray("job_jy");
					jsonArray4 = jsonObject.getJSONArray("job_time");
					
					// Each entry becomes a map with "id" and "name" keys, in server order, which
					// is the shape the popups receive.
					mapList_xz = new LinkedList<HashMap<String, String>>();
					for (int i = 0; i < jsonArray1.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray1.getJSONObject(i).getString("id"));
							map.put("name", jsonArray1.getJSONObject(i).getString("name"));
						mapList_xz.add(map);
					}
					
					mapList_xl = new LinkedList<HashMap<String, String>>();
					for (int i = 0; i < jsonArray2.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray2.getJSONObject(i).getString("id"));
							map.put("name", jsonArray2.getJSONObject(i).getString("name"));
						mapList_xl.add(map);
					}
						
					mapList_jy = new LinkedList<HashMap<String, String>>();
					for (int i = 0; i < jsonArray3.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray3.getJSONObject(i).getString("id"));
							map.put("name", jsonArray3.getJSONObject(i).getString("name"));
						mapList_jy.add(map);
					}
					
					mapList_time = new LinkedList<HashMap<String, String>>();
					for (int i = 0; i < jsonArray4.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray4.getJSONObject(i).getString("id"));
							map.put("name", jsonArray4.getJSONObject(i).getString("name"));
						mapList_time.add(map);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
	
	
	
	/**
	 * Runs on the UI thread from handler case 1. It appends every object of array to mListItems as
	 * a map of display strings, then attaches the adapter for a first page or refreshes it for
	 * later pages.
	 */
	private void doList() {
		((TextView)findViewById(R.id.nocontent)).setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);
		// The map is added even when an object throws partway, holding only the fields read before
		// the failure.
		for (int i = 0; i < array.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				JSONObject obj = array.getJSONObject(i);
				map.put("guid", obj.getString("guid"));
				map.put("title", obj.getString("jobname"));
				String date = obj.getString("audittime");
	            // Only the part before the first space is kept: a value like "X Y" becomes "X",
	            // and a value with no space is kept whole.
	            if(date!=null){
	            	if(date.indexOf(" ") >= 0) date = date.substring(0, date.indexOf(" "));
	            }else{
	            	date = "";
	            }
				map.put("date", date);
				map.put("company", obj.getString("companyname"));
				map.put("area", obj.getString("address"));
				String education = obj.getString("education");
				// Education codes become labels. An empty value becomes 不限, codes 1 to 7 map to
				// the listed levels, and any other code shows as an empty string.
				switch(education){
				case "":education = "不限";break;
				case "1":education = "高中";break;
				case "2":education = "技校";break;
				case "3":education = "中专";break;
				case "4":education = "大专";break;
				case "5":education = "本科";break;
				case "6":education = "硕士";break;
				case "7":education = "博士";break;
				default:education = "";
				}
				map.put("education", education);
				String salary = obj.getString("treatment");
				
				// Same scheme for treatment: an empty value becomes 不限, codes 1 to 9 become salary
				// ranges (for example "4" shows as 3000-5000元), and unknown codes become empty.
				switch(salary){
				case "":salary = "不限";break;
				case "1":salary = "1000元以下";break;
				case "2":salary = "1000-2000元";break;
				case "3":salary = "2000-3000元";break;
				case "4":salary = "3000-5000元";break;
				case "5":salary = "5000-8000元";break;
				case "6":salary = "8000-12000元";break;
				case "7":salary = "12000-20000元";break;
				case "8":salary = "20000-25000元";break;
				case "9":salary = "25000元以上";break;
				default:salary = "";
				}
				map.put("salary", salary);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 添加进列表数据中
			mListItems.add(map);
		}
		
		// totalCount is set only here, to the size after the first page. Example: a first page of
		// 20 sets it to 20 and attaches the adapter. A second page of 20 brings the list to 40,
		// which is above 20, so the adapter is notified. The adapter is built once and reattached
		// after each reset.
		if (totalCount == 0) { // 如果是第一页
			totalCount = mListItems.size();
			if (mAdapter == null) {
				mAdapter = new RecruitAdapter(this, mListItems);
			}
			listview.setAdapter(mAdapter);
		} else if (totalCount > 0 && totalCount < mListItems.size() && mAdapter != null) { // 加载了更多数据
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only resultCode 1 changes anything, and the request code is not checked. Its name and
	 * addressCode extras update the area tab and area_id, and then the list is reset to page 1 and
	 * fetched again, as in onHeaderRefresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.log("resultCode: "+resultCode);
		if(resultCode==1){
			area_tv.setText(data.getStringExtra("name"));
			area_id = data.getStringExtra("addressCode");
			LogUtils.log("area_id: "+area_id);
			pageIndex = 1;
			totalCount = 0;
			mListItems.clear();
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
			getInfo();
		}
	}
}
