/*
 * Shows a two-level product category browser, loading the top categories and each one's
 * subcategories from the server on a worker thread and then filling an expandable list. addData
 * starts the thread, which fills four parallel lists (one call to addSubData per top category) and
 * then posts a message to handler. The handler, on the UI thread, dismisses the progress dialog
 * and either shows the empty notice or calls addList, which attaches InfoAdapter over the same
 * lists. Tapping a subcategory opens SortActivity2 with that subcategory's name and ID, and the
 * bottom buttons navigate to home, search, cart or user screens.
 */
package com.garrotro;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//商品分类活动

public class SortActivity extends ExpandableListActivity {
	
	/**
	 * A single connection object serves the worker thread for both the root request and every
	 * per-category request.
	 */
	private  HttpConn httpget = new HttpConn();
	/**
	 * The four lists are filled in step by the loader thread: each top category adds one entry to
	 * group and groups and, through addSubData, one inner list to subname and subid, so one group
	 * position indexes all four.
	 */
	List<String> group; //父分类 name
	List<String> groups; //父分类 描述
	List<List<String>> subname; //子分类 name
	List<List<String>> subid; //子分类 ID
	/**
	 * Created and shown in addData, dismissed by the handler when loading ends or by onDestroy if
	 * the activity goes away first.
	 */
	private Dialog pBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		initLayout();
		addData();
	}

	@Override
	protected void onDestroy() {
		// Closes the progress dialog if the activity is destroyed while the worker thread is still
		// loading.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	//初始化页面布局
	public void initLayout(){
		//返回首页
		ImageButton home = (ImageButton)findViewById(R.id.imageButton1);
		home.setOnClickListener(new OnClickListener(){
		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				SortActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
	        	
	    });
		//搜索
		ImageButton search = (ImageButton)findViewById(R.id.imageButton3);
		search.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
				startActivity(intent);
				SortActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		});
		//获取购物车商品数量
		if(HttpConn.cartNum>0){
			((TextView)findViewById(R.id.num)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.num)).setText("" + HttpConn.cartNum);
		}
		//进入购物车页面
		ImageButton cart = (ImageButton)findViewById(R.id.imageButton4);
		cart.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				//判断是否登陆
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				// Login state is read from default shared preferences at click time and counts as
				// false when never stored; logged-out users go to UserLogin with an empty-valued
				// "cart" extra.
				if(islogin){
					//重定向到购物车页面
					Intent intent = new Intent(getApplicationContext(), CartActivity2.class);
					startActivity(intent);
					SortActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				} else {
					//重定向到登陆页面
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});
		//用户信息中心
		ImageButton user = (ImageButton)findViewById(R.id.imageButton5);
		user.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				//判断是否登陆
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				// Same login check as the cart button, but the login screen gets an empty "mall"
				// extra instead.
				if(islogin){
					//重定向到用户信息中心页面
					Intent intent = new Intent(getApplicationContext(), UserInfoCenter.class);
					startActivity(intent);
					SortActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				} else {
					//重定向到登陆页面
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
	}
	 
	//从网络获取数据
	public void addData(){
		//进度条
		pBar = new Dialog(SortActivity.this , R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		
		// Fresh lists are created before the thread starts, so the worker and, later, the adapter
		// always share the same list objects.
		group = new ArrayList<String>();
		groups = new ArrayList<String>();
		subname = new ArrayList<List<String>>();
		subid = new ArrayList<List<String>>();
		// The network requests and JSON parsing run off the UI thread; the loaded data reaches the
		// screen only through handler.
		new Thread() {
			public void run() {
				// Root categories are fetched with ID 0 in the path, and addSubData then makes one
				// more request per category, so n categories take n+1 sequential requests.
				StringBuffer result = httpget.getArray("/api/productcatagory/0");
				// Starts empty so that if the root response fails to parse, the length sent below
				// is 0 and the empty notice is shown.
				JSONArray sortList = new JSONArray();
				try {
					//解析JSON
					sortList = new JSONObject(result.toString()).getJSONArray("productcatagory");
					for (int i = 0; i < sortList.length(); i++) {
						String name = sortList.getJSONObject(i).getString("Name");
						String desc = sortList.getJSONObject(i).getString("Description");
						String id = sortList.getJSONObject(i).getString("ID");
						group.add(name);
						groups.add(desc);
						addSubData(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				// The category count goes as a string because handleMessage compares it with "0".
				msg.obj=""+sortList.length();
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	//从网络获取子栏目的数据
	public void addSubData(String id){
		// Each call appends exactly one entry to both subname and subid, or an empty pair when the
		// response fails to parse, so their indexes stay aligned with group.
		StringBuffer subresult = httpget.getArray("/api/productcatagory/" + id);
		JSONArray subsortList;
		try {
			subsortList = new JSONObject(subresult.toString()).getJSONArray("productcatagory");
			List<String> itemname = new ArrayList<String>();
	        List<String> itemid = new ArrayList<String>();
			for (int j = 0; j < subsortList.length(); j++) {
					itemname.add(subsortList.getJSONObject(j).getString("Name"));
					itemid.add(subsortList.getJSONObject(j).getString("ID"));
				}
			subname.add(itemname);
			subid.add(itemid);
		} catch (JSONException e) {
			e.printStackTrace();
			subname.add(new ArrayList<String>());
			subid.add(new ArrayList<String>());
		}
	}
	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first, whichever branch follows.
			pBar.dismiss();
			//没有数据
			if(msg.obj.equals("0")){
				((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			} else {
				//获取数据以后显示数据
				addList();
			}
			super.handleMessage(msg);
		}
	};
	
	//显示列表
	public void addList(){
		// The adapter reads the shared lists directly, so it is attached only after the worker has
		// finished filling them.
		getExpandableListView().setAdapter(new InfoAdapter());
		getExpandableListView().setOnChildClickListener(new OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(getApplicationContext(), SortActivity2.class);
				// Group and child positions index the nested lists directly, in the same order the
				// adapter displays them.
				intent.putExtra("name", subname.get(groupPosition).get(childPosition));
				intent.putExtra("id", subid.get(groupPosition).get(childPosition));
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
     		
     	});
		getExpandableListView().setOnGroupExpandListener(new OnGroupExpandListener(){
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every group except the one just expanded, so at most one stays open.
				// For example, expanding group 2 collapses groups 0, 1, 3 and so on.
				for (int g = 0; g < group.size(); g++) {
                    if (groupPosition != g) {
                        getExpandableListView().collapseGroup(g);
                    }
                }
			}
     		
     	});
	}
	
	//父分类和子分类的适配器
    class InfoAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return subname.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are just positions, which is why hasStableIds reports false.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return subname.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            // convertView is ignored, so a new row view is built on every call.
            String st = subname.get(groupPosition).get(childPosition);
            return getChildText(st);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return group.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String ts = group.get(groupPosition);
            String tss = groups.get(groupPosition);
            return getGroupText(ts, tss);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Builds a two-line group row: the name in bold, and below it a single-line description
         * shown as hint text.
         */
        public LinearLayout getGroupText(String s, String ss) {
            LinearLayout ll = new LinearLayout(getApplicationContext());
            ll.setBackgroundResource(R.drawable.listbg);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView textname = new TextView(getApplicationContext());
            TextView textgroup = new TextView(getApplicationContext());
            textname.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textname.setPadding(20, 10, 10, 10);
            textname.setTextColor(getResources().getColor(android.R.color.black));
            textname.setTextSize(18);
            textgroup.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textgroup.setPadding(20, 0, 10, 10);
            textgroup.setSingleLine(true);
            //设置父栏目的文本加粗
            TextPaint tp = textname.getPaint();
            tp.setFakeBoldText(true); 
            textname.setText(s);
            //设置父栏目的中文描述文字显示格式
            String sss = ss.replace("/", "");
            String[] ssss = sss.split(" ");
            // With more than three pieces only the first four are kept, joined by a backslash: the
            // example gives "ab\c\d\e". Otherwise the whole description is used with spaces turned
            // into backslashes and slashes kept, so "x y" gives "x\y".
            if(ssss.length>3){
            	textgroup.setHint(ssss[0]+"\\"+ssss[1]+"\\"+ssss[2]+"\\"+ssss[3]);
            } else {
            	textgroup.setHint(ss.replace(" ", "\\"));
            }
            
            ll.addView(textname);
            ll.addView(textgroup);
            return ll;
        }

        /**
         * Inflates the same sort_item2 row layout that SortActivity2 uses for its list items.
         */
        public View getChildText(String c) {
        	View view = LayoutInflater.from(
					getApplicationContext()).inflate(com.garrotro.R.layout.sort_item2, null);
        	view.setBackgroundResource(R.drawable.listbg);
        	((TextView)view.findViewById(R.id.text)).setText(c);
            return view;
        }
    }
    
    //返回键
    @Override
    public void onBackPressed() {
    	// Opens the home screen, then lets the default back handling finish this activity.
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
    	super.onBackPressed();
    }
}
