/*
 * Lists the subcategories of one category, whose name and ID come in the launching intent. addData
 * fetches the subcategories on a worker thread into sortlist and always posts an empty message to
 * handler. The handler, on the UI thread, dismisses the progress dialog and either calls addList
 * or shows the empty notice, depending only on whether sortlist has entries. The title bar's
 * "more" button opens a popup menu whose four entries each start another screen and finish this
 * activity, and tapping a list item opens FenLeiList with that item's name and code.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
商品分类下，查看栏目下子分类的活动
*/

public class SortActivity2 extends Activity {
	
	private  HttpConn httpget = new HttpConn();
	/**
	 * Each map holds "name" and "code" for one subcategory; the worker thread writes the maps, and
	 * the adapter and click listener read them afterwards.
	 */
	private List<Map<String, String>> sortlist = new ArrayList<Map<String,String>>();
	private Dialog pBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort2);
		initLayout();
		addData();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	//初始化页面布局
	public void initLayout(){
		//显示上一个活动传来的栏目名称
		((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("name"));
		//设置顶部菜单栏的处理
		LinearLayout back = (LinearLayout)findViewById(R.id.back);
		// The back area only finishes this activity.
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
		LinearLayout more = (LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());  
                // The popup view is inflated afresh on each tap of the more button, so its menu
                // listeners are attached again every time.
                View linearlayout = inflater.inflate(R.layout.window_short, null);
                final PopupWindow window = new PopupWindow(linearlayout, LayoutParams.WRAP_CONTENT,  
                        LayoutParams.WRAP_CONTENT);  
                window.setBackgroundDrawable(new BitmapDrawable());  
                // Focusable so the popup takes key events such as back while it is shown.
                window.setFocusable(true);  
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                float f = getResources().getDisplayMetrics().density;
                // Vertical offset is 50 dp less 5 px. For example, at density 2 this is 95 px, and
                // with frame.top at 50 the popup's top lands at 145.
                int statusBarHeight = (int) ( 50 * f - 5);
                int screenWidth = ((WindowManager)getWindowManager()).getDefaultDisplay().getWidth();
                // Measuring with unspecified specs gives the content's natural width before it is
                // shown, which the centring below needs.
                linearlayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int windowWidth = ((LinearLayout)linearlayout.findViewById(R.id.linearLayout)).getMeasuredWidth();
                // Centres the popup horizontally. For example, a 1080 px screen and a 400 px menu
                // give x = 340.
                window.showAtLocation((View) findViewById(R.id.activity_sort2), Gravity.TOP, (screenWidth-windowWidth)/2, frame.top +statusBarHeight);
                //显示更多窗口的处理
                LinearLayout menu1 = (LinearLayout)linearlayout.findViewById(R.id.menu1);
                // Each menu entry starts its target screen, dismisses the popup and finishes this
                // activity, so this activity does not stay behind the new screen.
                menu1.setOnClickListener(new OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        				startActivity(intent);
        				window.dismiss();
        				SortActivity2.this.finish();
        			}
        		});
                LinearLayout menu2 = (LinearLayout)linearlayout.findViewById(R.id.menu2);
                menu2.setOnClickListener(new OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				//判断用户是否登录
        				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
        				// Logged-out users are sent to UserLogin with an empty "mall" extra
        				// instead of to the user centre.
        				if(islogin){
        					Intent intent = new Intent(getApplicationContext(), UserInfoCenter.class);
            				startActivity(intent);
        				} else {
        					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
        					intent.putExtra("mall", "");
        					startActivity(intent);
        				}
        				window.dismiss();
        				SortActivity2.this.finish();
        			}
        		});
                LinearLayout menu3 = (LinearLayout)linearlayout.findViewById(R.id.menu3);
                menu3.setOnClickListener(new OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				//判断用户是否登录
        				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
        				// Same login check as menu2, leading to the cart, or to login with an
        				// empty "cart" extra.
        				if(islogin){
	        				Intent intent = new Intent(getApplicationContext(), CartActivity2.class);
	        				startActivity(intent);
        				} else {
        					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
        					intent.putExtra("cart", "");
        					startActivity(intent);
        				}
        				window.dismiss();
        				SortActivity2.this.finish();
        			}
        		});
                LinearLayout menu4 = (LinearLayout)linearlayout.findViewById(R.id.menu4);
                menu4.setOnClickListener(new OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent(getApplicationContext(), FenLeiActivity.class);
        				startActivity(intent);
        				window.dismiss();
        				SortActivity2.this.finish();
        			}
        		});
			}
        });
	}
	
	
	//从网络获取栏目的数据
	public void addData(){
		//进度条
		pBar = new Dialog(SortActivity2.this , R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				//根据栏目的ID获取该栏目下的子分类
				StringBuffer result = httpget.getArray("/api/productcatagory/" + getIntent().getStringExtra("id"));
				JSONArray sortList = new JSONArray();
				try {
					//解析JSON对象
					sortList = new JSONObject(result.toString()).getJSONArray("productcatagory");
					for (int i = 0; i < sortList.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", sortList.getJSONObject(i).getString("Name"));
						// A missing "Code" field throws here and ends the loop, but entries
						// already added remain in sortlist.
						map.put("code", sortList.getJSONObject(i).getString("Code"));
						sortlist.add(map);
					}
					
					// A message is posted on both the success and the failure path; the handler
					// ignores its contents and decides from sortlist alone.
					Message msg=new Message();
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendMessage(new Message());
				}
			}
		}.start();
	}
	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//隐藏进度条
			pBar.dismiss();
			// Any entries parsed before a failure are still listed; the empty notice appears only
			// when none were added.
			if(sortlist.size()>0){
				addList();
			} else {
				((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};
	
	//显示ListView列表
	public void addList(){
		ListView listview=(ListView)findViewById(R.id.listview);
		// Binds each map's "name" to R.id.text in sort_item2; "code" is not displayed but is
		// passed on when an item is clicked.
		SimpleAdapter gridadapter =new SimpleAdapter(getApplicationContext(),
				sortlist,R.layout.sort_item2, new String[] { "name" }, new int[] { R.id.text });
		listview.setAdapter(gridadapter);
		//跳转到结果列表页面
		listview.setOnItemClickListener(new OnItemClickListener(){
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//传递商品列表信息
				Intent intent = new Intent(getApplicationContext(), FenLeiList.class);
				// The clicked position indexes sortlist directly, since the adapter shows the list
				// in the same order.
				intent.putExtra("name", sortlist.get(arg2).get("name"));
				intent.putExtra("code", sortlist.get(arg2).get("code"));
				startActivity(intent);
			}
        	
        });
	}
	
}
