/*
 * Lets the user pick up to five categories from a two-level list and returns their ids and names
 * to the calling activity. The first request, made from onCreate, fetches the top-level groups. A
 * group's children are fetched only when that group is clicked or when all groups are expanded at
 * once. Each request runs on its own thread and posts a Message whose what code tells the handler
 * to show the empty view, build the group list, or store one group's children. Selection state
 * lives in the adapter, and the submit button joins it into two pipe-separated strings returned on
 * the intent.
 */
package com.garrotro.findjob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobCategory extends Activity{
	private JobCatgoryAdapter mAdapter;
	private ExpandableListView expandable_listview;
	private LinearLayout category_ll;
	private TextView nocontent;// 内容为空
	TextView state_num_tv,all_select_tv;
	ImageView arrow;
	Dialog pBar;
	 private HttpConn httpget = new HttpConn();
	 private JSONObject jsonObject;
	 private JSONArray jsonArray;
	 /**
	  * Top-level groups as id/name maps, in server order; index i here matches key i in
	  * childListItems.
	  */
	 private List<HashMap<String,String>> mListItems = new LinkedList<HashMap<String,String>>();// 返回的列表对象实体
	 /**
	  * Children per group position; a key mapped to null means that group's children have not been
	  * fetched yet, which is what triggers a request on group click or expand-all.
	  */
	 private Map<Integer, LinkedList<HashMap<String,String>>> childListItems = new HashMap<Integer, LinkedList<HashMap<String,String>>> ();
	 /**
	  * type is read by the worker thread in findZhiye to decide how to parse a reply: 1 for the
	  * group list, 2 for one group's children; it stays 2 once any group has been opened.
	  */
	 int type = 1,selectedGroupPosition;
	 String fatherid = "0",titleStr;
	 String ids = "",names = "";
	 /**
	  * True while every group is expanded by the category bar toggle.
	  */
	 boolean flag = false;
	 String showtype;// 调转至此页面的类型，1-职位 其他-行业
		/* (non-Javadoc)
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.job_catgeory);	
			
			initLayout();
			
			// Group position 0 and father id "0", with type still 1, request the top-level list;
			// the position is not used for that reply.
			findZhiye(0, "0");
			
		}
		/**
		 * 初始化布局
		 */
		public void initLayout(){
			
			showtype = getIntent().getStringExtra("showtype");
			
			TextView title = ((TextView)findViewById(R.id.title));
			if("1".equals(showtype)){
				titleStr = "选择职位";
			}else{
				titleStr = "选择行业";
			}
			title.setText(titleStr);// 设置标题
			
			findViewById(R.id.back).setOnClickListener( mylistener );// 后退按钮
			findViewById(R.id.sub).setOnClickListener( mylistener );// 提交
			findViewById(R.id.category_rl).setOnClickListener( mylistener );
			
			expandable_listview = (ExpandableListView)findViewById(R.id.expandable_listview);
			category_ll = (LinearLayout) findViewById(R.id.category_ll);
			
			state_tv = (TextView) findViewById(R.id.state_tv);
			state_num_tv = (TextView) findViewById(R.id.state_num_tv);
			all_select_tv = (TextView) findViewById(R.id.all_select_tv);
			arrow = (ImageView) findViewById(R.id.arrow);
			
			
		 }
				
		 /**
		 * 页面布局点击事件
		 */
		View.OnClickListener mylistener = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				switch (v.getId()) {
				case R.id.back:	// 后退按钮
					finish();
					break;
				case R.id.sub:// 提交
					
					if(mAdapter != null){

						// Keys are "group|child" position strings; ids and names are appended in
						// the map's iteration order, so the order of the pipe-separated parts need
						// not follow the order of the picks.
						HashMap<String, HashMap<String,String>> selectedItemMap = mAdapter.getSelectedItemMap();
						if(selectedItemMap != null && selectedItemMap.size() != 0){

							Iterator<String> iterator = (Iterator<String>) selectedItemMap.keySet().iterator();
							int i = 0;
							while(iterator.hasNext()){
								String key = iterator.next();
								if ( key != null) {
									HashMap<String,String> map = selectedItemMap.get(key);
									// For two picks with ids 11 and 27 this yields "11|27", and
									// the names are joined the same way.
									if(i == 0){
										ids += map.get("id");
										names += map.get("name");
									}else{
										ids += "|"+map.get("id");
										names += "|"+map.get("name");
									}
									i ++;
								}
							}
							
							// The extras go onto the intent that started this activity, which is
							// then handed back through setResult.
							getIntent().putExtra("ids",ids);
							getIntent().putExtra("names",names);
							
							// Result code 2 marks a position choice and 3 an industry choice,
							// matching the title chosen in initLayout.
							if("1".equals(showtype)){
								setResult(2, getIntent());		
							}else{
								setResult(3, getIntent());								
							}						
							finish();
						}else{
							Toast.makeText(getApplicationContext(), "请选择"+titleStr, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(), "请选择"+titleStr, Toast.LENGTH_SHORT).show();
					}
					
					break;
				case R.id.category_rl:// category列表监听
					
					// Collapse every group and hide the selection summary.
					if(flag){
						if(mAdapter != null){
							state_tv.setText("展开");
							
							int groupCount = mAdapter.getGroupCount();
							for(int i = 0;i<groupCount;i++){
								
								expandable_listview.collapseGroup(i);
							}
														
							all_select_tv.setVisibility(View.GONE);							
							arrow.setBackgroundResource(R.drawable.arrow_right);
							flag = false;
						}
					}else{
						// Expand every group and request children for each one not yet loaded;
						// each request carries its own position, so the replies may arrive in any
						// order.
						if(mAdapter != null){
							state_tv.setText("收起");
							
							int groupCount = mAdapter.getGroupCount();
							LogUtils.log("groupCount: "+groupCount);
							for(int i = 0;i<groupCount;i++){
								
								expandable_listview.expandGroup(i);
								
								if(childListItems.get(i) == null){
									
									selectedGroupPosition = i;
									LogUtils.log("selectedGroupPosition: "+selectedGroupPosition);
									
									fatherid = mListItems.get(i).get("id");
									LogUtils.log("fatherid: "+fatherid);
									
									// type must be set to 2 before findZhiye starts, because the
									// worker thread reads it to choose the child-parsing branch.
									type = 2;
									findZhiye(selectedGroupPosition,fatherid);
								}else{

									LogUtils.log("已获得数据");
								}
							}	
							all_select_tv.setVisibility(View.VISIBLE);
							arrow.setBackgroundResource(R.drawable.arrow_down);
							flag = true;
						}
					}
					
					break;

				default:
					break;
				}
				
			}
		}; 
		/**
		 * handler
		 */
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {

				// Every reply dismisses the progress dialog first, whatever its outcome; the -1
				// code from a failed child parse then falls to default and changes nothing else.
				if (pBar != null) {
					pBar.dismiss();// 关闭进度条
				}

				switch (msg.what) {
				case  0 :// 错误信息
					findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
					category_ll.setVisibility(View.GONE);
						
					break;
				case 1:

					findViewById(R.id.nocontent).setVisibility(View.GONE);
					category_ll.setVisibility(View.VISIBLE);
					
					//去掉ExpandableListView的箭头
					expandable_listview.setGroupIndicator(null); 
					
					//显示列表
					HashMap<String,String> map;
					
					// Rebuilds the group list from the jsonArray field the worker thread set
					// before posting, and resets each group's child slot to null so it is fetched
					// on first open.
					try {
						
						
						mListItems = new LinkedList<HashMap<String,String>>();
						for(int i = 0;i<jsonArray.length();i++){
							
							map = new HashMap<String,String>();
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("name", jsonArray.getJSONObject(i).getString("name"));

							mListItems.add(map);
							
							childListItems.put(i, null);
							
							// The adapter is rebuilt and reattached after each group is added, so
							// the one left in mAdapter holds the full list and a new, empty
							// selection.
							mAdapter = JobCatgoryAdapter.getInstance(mListItems, childListItems,JobCategory.this,state_num_tv,all_select_tv);
							expandable_listview.setAdapter(mAdapter);
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					//开始展开子列表
					expandable_listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						
						// Returning false lets the list expand or collapse the group itself; the
						// click only adds a fetch when that group's children are still null.
						public boolean onGroupClick(ExpandableListView arg0, View arg1, final int arg2,
								long arg3) {
							
							selectedGroupPosition = arg2;
							
							
							//加载子菜单
							if(childListItems.get(selectedGroupPosition) == null){

								fatherid = mListItems.get(arg2).get("id");
								type = 2;
								
								findZhiye(selectedGroupPosition,fatherid);
							}else{

								
								LogUtils.log("已获得数据");
							}
							
							return false;
						}
					});
					
					
					break;
				case 2:// 二级菜单	
					
					try {
						
						LinkedList<HashMap<String, String>> listHashMap = new LinkedList<HashMap<String, String>>();
						// This local array shadows the field, so child replies never overwrite the
						// group list.
						JSONArray jsonArray = (JSONArray) msg.obj;
					
						for(int i = 0;i<jsonArray.length();i++){
							HashMap<String, String> hMap = new HashMap<String, String>();
							// Children take their code as the id, so the ids submitted come from
							// the code field.
							hMap.put("id", jsonArray.getJSONObject(i).getString("code"));
							hMap.put("name", jsonArray.getJSONObject(i).getString("name"));
							
							listHashMap.add(hMap);
						}
						// The position comes from the message rather than the field, so a later
						// click cannot misfile this reply.
						selectedGroupPosition = msg.arg1;
						LogUtils.log("childListItems selectedGroupPosition: "+selectedGroupPosition);
						childListItems.put(selectedGroupPosition, listHashMap);
						
						mAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		
		/**
		 *  获取行业类型
		 */
		private void findZhiye(final int selectedGroupPosition1,final String fatherid) {
			
			// Runs the request off the UI thread and reports back only through handler, which does
			// all the view work.
			new Thread() {
				@Override
				public void run() {
					
					Message message = Message.obtain();
					try {
						// showtype is passed on so the request asks for positions or industries;
						// the first call passes "0" as fatherid.
						StringBuffer jsonAll = httpget.getArray1("/api/mobile/job/jobcategory.ashx?showtype="+showtype+"&fatherid="+fatherid );	
						if (jsonAll.toString() == null) {  // 查询信息失败
							
							message.what = 0;
							
						} else if (type == 1 && "[]".equals(jsonAll.toString())) { // 查询为空
							
							// An empty top-level array shows the no-content view; an empty child
							// array still reaches case 2 and stores an empty list.
							message.what = 0;
						} else {
							JSONArray array = new JSONArray(jsonAll.toString());
							
							if(type == 1){
								// The field is written here and read by the handler after the
								// message arrives.
								jsonArray = array;
								message.what = 1;
							}else if(type == 2){
								
								message.what = 2;
								
								// Each reply carries its own children and group position.
								message.arg1 = selectedGroupPosition1;
								message.obj = array;
							}
						}
					
						
					} catch (JSONException e) {
						
						// A top-level body that does not parse as a JSON array also ends in the
						// no-content view.
						message.what = type == 1 ? 0 : -1;
						
						e.printStackTrace();
					} 
					
					// 更新页面
					handler.sendMessage(message);
				}
			}.start();
		}
		
		TextView state_tv;
}
