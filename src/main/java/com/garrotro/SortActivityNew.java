/*
 * Shows a two-level product category list fetched from the HTTP API, and wires the bottom bar
 * buttons and a popup menu to other screens. onCreate sets up the buttons and starts a background
 * cart-count request, then calls addData. addData starts a worker thread that loads the top-level
 * categories and calls addSubData for each one on that same thread, filling four parallel lists.
 * The thread then posts the category count to handler, which on the main thread dismisses the
 * spinner and either reveals the empty-state view or installs InfoAdapter through addList. The
 * adapter and the click listeners read the lists by group index, so the four lists must stay
 * aligned.
 */
package com.garrotro;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortActivityNew extends ExpandableListActivity{
	private ProgressDialog pBar;
	private HttpConn httpget=new HttpConn();
	/**
	 * group holds each top-level Name and groups holds the matching Description at the same index;
	 * subname and subid get one inner list per top-level entry, in the same order.
	 */
	List<String> group,groups;					//大类名称
    List<List<String>> subname;				//二级分类名称
    List<List<String>> subid;				//二级分类编号
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity; messages from the worker thread are handled there, where views may be touched.
     */
    Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			pBar.dismiss();
			// msg.obj is the top-level array length as a string, so "0" means nothing was loaded,
			// including the case where the first parse failed.
			if(msg.obj.equals("0")){
				LinearLayout nocontent=(LinearLayout) findViewById(R.id.nocontent);
				nocontent.setVisibility(LinearLayout.VISIBLE);
			}else{
			   addList();
			}
			super.handleMessage(msg);
		}
    };
    Handler handler1=new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
    		case 0:
    			// HttpConn.cartNum is static state set by the cart thread in initLayout; a count
    			// of 3 shows "3" on the badge, and zero or less hides it.
    			if(HttpConn.cartNum>0){
    				TextView tv=(TextView) findViewById(R.id.num);
    				tv.setVisibility(TextView.VISIBLE);
    				tv.setText(HttpConn.cartNum+"");
    			}else{
    				((TextView) findViewById(R.id.num)).setVisibility(TextView.GONE);
    			}
    			break;

    		default:
    			break;
    		}
    	};
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_search);
		initLayout();
		search();
		addData();
		LinearLayout ll=(LinearLayout) findViewById(R.id.more);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view= inflater.inflate(R.layout.window_short, null);
				final PopupWindow pop=new PopupWindow(view,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// A background drawable set together with setFocusable lets a touch outside the
				// popup, or the back key, dismiss it.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				// Offset is 50dp minus 5 pixels; with density 2.0 that gives 95 pixels below the
				// status bar.
				int menuheight = (int)(50*getResources().getDisplayMetrics().density-5);
				int win_width=getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout layout=(LinearLayout) view.findViewById(R.id.linearLayout);
				// The popup view is measured before it is shown so that getMeasuredWidth returns a
				// real width for the centring sum.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width=layout.getMeasuredWidth();
				// show the menu horizontally centred just below the status bar and title bar
				pop.showAtLocation((View) findViewById(R.id.sort), Gravity.TOP, (win_width-width)/2,statusBarHeight+menuheight);
				LinearLayout menu1=(LinearLayout) view.findViewById(R.id.menu1);
				menu1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						pop.dismiss();
						// Each menu entry starts its target and then finishes this activity, so
						// this screen does not stay behind it on the back stack.
						finish();
					}
				});
				LinearLayout menu2=(LinearLayout) view.findViewById(R.id.menu2);
				menu2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The stored "islogin" flag decides the target; when it is false the login
						// screen opens with an extra keyed "mall", while the cart entry below uses
						// "cart".
						boolean i=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(i){
							startActivity(new Intent(getApplicationContext(),UserInfoCenter.class));
						}else{
							Intent intent=new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						pop.dismiss();
						finish();
					}
				});
				LinearLayout menu3=(LinearLayout) view.findViewById(R.id.menu3);
				menu3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean i=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(i){
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						}else{
							Intent intent=new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						pop.dismiss();
						finish();
					}
				});
				LinearLayout menu4=(LinearLayout) view.findViewById(R.id.menu4);
				menu4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),SearchActivity.class));
						pop.dismiss();
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the spinner from outliving the activity if it is destroyed while
		// the load thread is still running.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	public void addData(){
	    // Fresh lists are created before the thread starts, so the worker only ever appends to
	    // empty lists.
	    pBar=new   ProgressDialog(this);
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pBar.setMessage("正在加载...");
	    pBar.show();
		group=new ArrayList<String>();
		groups=new ArrayList<String>();
		subname=new ArrayList<List<String>>();
		subid=new ArrayList<List<String>>();
		new Thread() {
			public void run() {
				// Category 0 returns the top-level list; each entry's ID is then used to fetch its
				// children.
				StringBuffer sb=httpget.getArray("/api/productcatagory/0");
				JSONArray jsonarray=new JSONArray();
				try {
					JSONObject jobj=new JSONObject(sb.toString());
					jsonarray=jobj.getJSONArray("productcatagory");
					for(int i=0;i<jsonarray.length();i++){
						// All three fields are read before any list grows, so a missing field
						// throws before group and groups are appended and the lists stay aligned.
						String name=jsonarray.getJSONObject(i).getString("Name");
						String desc=jsonarray.getJSONObject(i).getString("Description");
						String id=jsonarray.getJSONObject(i).getString("ID");
						group.add(name);
						groups.add(desc);
						// addSubData runs synchronously on this worker thread, so N top-level
						// categories cost N+1 sequential requests before the spinner is dismissed.
						addSubData(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				// jsonarray starts as an empty array, so if the outer parse throws, the count sent
				// is "0".
				msg.obj=jsonarray.length()+"";
				handler.sendMessage(msg);
			}
		}.start();
	}
	public void addSubData(String id){
		// Adds exactly one list to subname and subid. On a parse error it adds an empty list for
		// this id.
		StringBuffer sb=httpget.getArray("/api/productcatagory/"+id);
		JSONArray jsonarray;
		try {
			JSONObject jobj=new JSONObject(sb.toString());
			jsonarray = jobj.getJSONArray("productcatagory");
			List<String> itemname=new ArrayList<String>();
			List<String> itemid=new ArrayList<String>();
			for(int i=0;i<jsonarray.length();i++){
				itemname.add(jsonarray.getJSONObject(i).getString("Name"));
				itemid.add(jsonarray.getJSONObject(i).getString("ID"));
			}
			subname.add(itemname);
			subid.add(itemid);
		} catch (JSONException e) {
			e.printStackTrace();
			subname.add(new ArrayList<String>());
			subid.add(new ArrayList<String>());
		}
	}
    class InfoAdapter extends BaseExpandableListAdapter{

		/**
		 * Child data comes straight from subname; ids are plain positions and hasStableIds returns
		 * false.
		 */
		public Object getChild(int groupPosition, int childPosition) {
				String strname=subname.get(groupPosition).get(childPosition);
				return strname;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return subname.get(groupPosition).size();
		}

		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			String strname=subname.get(groupPosition).get(childPosition);
			return getChildText(strname);
		}

		public Object getGroup(int groupPosition) {
				String str=group.get(groupPosition);
				return str;
		}
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		public int getGroupCount() {
			return group.size();
		}
        public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
        	String b=group.get(groupPosition);
        	String bb=groups.get(groupPosition);
        	return getGroupText(b, bb);
        }
		public boolean hasStableIds() {
			return false;
		}
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		/**
		 * Builds a new two-line view on every call, ignoring convertView: the bold name on top and
		 * the shortened description below as hint text.
		 */
		public  LinearLayout getGroupText(String name,String intro){
			LinearLayout layout=new LinearLayout(getApplicationContext());
			layout.setBackgroundResource(R.drawable.listbg);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView text1=new TextView(getApplicationContext());
			TextView text2=new TextView(getApplicationContext());
			text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text1.setPadding(20, 10, 10, 10);
			text1.setTextColor(getResources().getColor(android.R.color.black));
			text1.setTextSize(18);
			text2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text2.setPadding(20, 0, 10, 10);
			text2.setSingleLine(true);
			TextPaint tp = text1.getPaint();
			tp.setFakeBoldText(true);
			text1.setText(name);
			// the description hint shows at most the first four words, joined by backslashes
			String[]strarray=intro.replace("/","").split(" ");
			// Example: "a/b c d e f" loses the slash to become "ab c d e f"; split gives five
			// words, so the hint is "ab\c\d\e". With three or fewer words, such as "x y", each
			// space simply becomes a backslash, giving "x\y".
			if(strarray.length>3){
				intro=strarray[0]+"\\"+strarray[1]+"\\"+strarray[2]+"\\"+strarray[3];
				text2.setHint(intro);
			}else{
				text2.setHint(intro.replace(" ", "\\"));
			}
			layout.addView(text1);
			layout.addView(text2);
			return layout;
		}
		public View getChildText(String type){
			// Inflates sort_item2 for every child view and sets its text to the subcategory name.
			View v=LayoutInflater.from(SortActivityNew.this.getApplicationContext()).inflate(R.layout.sort_item2, null);
			v.setBackgroundResource(R.drawable.listbg);
			TextView tv=(TextView) v.findViewById(R.id.text);
			tv.setText(type);
			return v;
		}
    }
    public void addList(){
       getExpandableListView().setAdapter(new InfoAdapter());
       getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
			Intent intent=new Intent(getApplicationContext(),SortActivity2.class);
	        // The same group and child indices select the name from subname and the id from subid,
	        // which is why those lists must stay parallel.
	        String type=subname.get(groupPosition).get(childPosition);
	        String subId=subid.get(groupPosition).get(childPosition);
				intent.putExtra("name", type);
		        intent.putExtra("id", subId);
	        startActivity(intent);
			// Returning true marks the click as handled.
			return true;
		}
       });
       // keep only one group expanded at a time
       getExpandableListView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
           public void onGroupExpand(int groupPosition) { 
        	   // Expanding group 2 of 5 collapses groups 0, 1, 3 and 4.
        	   for(int i=0;i<group.size();i++){
        		   if(groupPosition != i){
        			   getExpandableListView().collapseGroup(i); 
        		   }
        	   }
          }
       });
    }
    public void initLayout(){
    	ImageButton ibtn1=(ImageButton) findViewById(R.id.imageButton1);
        ibtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),MainActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
        // The cart and user buttons both check the stored "islogin" flag and open the login screen
        // when it is false.
        ImageButton ibtn4=(ImageButton) findViewById(R.id.imageButton4);
        ibtn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean i=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if(i){
					startActivity(new Intent(getApplicationContext(),CartActivity2.class));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else{
					startActivity(new Intent(getApplicationContext(),UserLogin.class));
				}
			}
		});
        // Fetches the cart for the stored user name off the main thread, stores the item count in
        // the static HttpConn.cartNum, and sends what=0 to handler1 to refresh the badge. On a
        // parse error no message is sent and the badge stays as it is.
        new Thread(){
			public void run() {
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String user=sp.getString("name", "");
				StringBuffer sb=httpget.getArray("/api/shoppingcart/"+user);
				try {
					JSONObject job=new JSONObject(sb.toString());
					JSONArray jsonarray=job.getJSONArray("shoppingCart");
					HttpConn.cartNum=jsonarray.length();
					Message msg=new Message();
					msg.what=0;
					handler1.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }.start();
        ImageButton ibtn5=(ImageButton) findViewById(R.id.imageButton5);
        ibtn5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean i=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if(i){
					startActivity(new Intent(getApplicationContext(),UserInfoCenter.class));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}else{
					startActivity(new Intent(getApplicationContext(),UserLogin.class));
				}
			}
		});
    }
    public void search(){
    	// The search bar opens SearchActivity without finishing this screen.
    	LinearLayout llSearch=(LinearLayout) findViewById(R.id.next);
    	llSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),SearchActivity.class));
			}
		});
    }
	@Override
	public void onBackPressed() {
		// MainActivity is started before super finishes this activity, so back always lands on the
		// main screen.
		startActivity(new Intent(getApplicationContext(),MainActivity.class));
		super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Any result code of 1, whatever the request code, replaces this screen with a new
         // instance, which reloads the categories and the cart count.
         if(resultCode==1){
        	 finish();
        	 startActivity(new Intent(getApplicationContext(),SortActivityNew.class));
         }
		super.onActivityResult(requestCode, resultCode, data);
	}
}
