/*
 * Shows the cart of the user whose name is stored in default preferences, grouped by shop, and
 * lets the user tick entries to total them and then either check out or delete them. getData
 * fetches the cart JSON on a worker thread and posts message codes to the handler. On the main
 * thread, the handler reduces shop names to distinct values and calls addList, which builds one
 * MyAdapter per shop inside the sectioned CategoryAdapter. Checkbox changes update the shared
 * guidlist, sum and ProductItem, which the bottom button later reads. Thumbnails load on worker
 * threads, and message 3 refreshes the list.
 */
package com.garrotro;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.CategoryAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends ListActivity {
	/**
	 * Shared HTTP helper used for the cart fetch, the per-entry delete requests and the thumbnail
	 * downloads.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Local store used here only as a thumbnail cache, read with imgQuery and written with
	 * imgInsert under "proimage" and the image path.
	 */
	private ImplementDao database = new ImplementDao(this);
	
	/**
	 * Progress dialog shown in initLayout and dismissed once the cart is shown, found empty or
	 * failed to load, and again in onDestroy.
	 */
	private Dialog pBar;
	private MyAdapter adapter;

	/**
	 * Shop name of every cart entry as filled by getData, so it holds repeats until handler case 1
	 * reduces it to distinct names.
	 */
	private List<String> shopname;
	/**
	 * Cart-entry Guid values of the currently ticked rows; delete mode sends one request per
	 * value.
	 */
	private List<String> guidlist;
	
	/**
	 * Running total of price times quantity over the ticked rows, shown in the total label and
	 * passed to checkout.
	 */
	private Double sum = 0.0d;
	/**
	 * Cart-entry JSON objects of the ticked rows, copied into ProductList when checkout is
	 * pressed.
	 */
	private ArrayList<JSONObject> ProductItem = new ArrayList<JSONObject>();
	/**
	 * Checkout buffer filled from ProductItem and replaced with an empty array after it is sent,
	 * so a second press does not repeat earlier entries.
	 */
	private JSONArray ProductList = new JSONArray();

	// 异步接收消息
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes: 0 means the fetch gave nothing usable, 1 means parsing finished, 2 means
			// deletions were sent, and 3 means a thumbnail is ready.
			switch (msg.what) {
			case 0:
				pBar.dismiss();
				((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
			case 1:
				if (shopname.size() == 0) {
					pBar.dismiss();
					((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				} else {
					// A HashSet gives one section per shop, for example ["A","B","A"] becomes A
					// and B, but its iteration order need not match the response order.
					HashSet hs = new HashSet(shopname);
					shopname.clear();
					shopname.addAll(hs);
					addList();
					((RelativeLayout)findViewById(R.id.relativeLayout2)).setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				Toast toast = Toast.makeText(getApplicationContext(),"删除成功", Toast.LENGTH_SHORT);
				toast.show();
				// Finishing and restarting the activity refetches the cart, so deleted entries no
				// longer appear.
				finish();
				startActivity(new Intent(getApplicationContext(),CartActivity.class));
				break;
			case 3:
				// Notifying the outer adapter makes visible rows rebind and pick up the bitmap
				// just stored in a MyAdapter slot.
				mCategoryAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	// 类似SimpleAdapter的使用方法
	private CategoryAdapter mCategoryAdapter = new CategoryAdapter() {

		// 节点视图在这里生成
		@Override
		protected View getTitleView(String title, int index, View convertView,
                ViewGroup parent) {

			// Builds a shop header, reusing convertView when one is given and otherwise inflating
			// the title layout.
			TextView titleView;

			if (convertView == null) {
				titleView = (TextView) getLayoutInflater().inflate(R.layout.title, null);
			} else {
				titleView = (TextView) convertView;
			}

			titleView.setFocusable(true); // 这一句的作用是让节点视图可点击
			titleView.setText(title);

			return titleView;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// initLayout must run before getData because it creates pBar, and every handler path that
		// ends loading dismisses it.
		initLayout();
		getData();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity window.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Wires the four tab buttons, shows the progress dialog and sets up the edit toggle and the
	 * action button.
	 */
	public void initLayout() {
		((ImageButton) findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		((ImageButton) findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SortActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		((ImageButton) findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		((ImageButton) findViewById(R.id.imageButton5)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), UserInfoCenter.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		
		final String name = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"name", "");
		final TextView edit = (TextView) findViewById(R.id.edit);
		final Button btn = (Button) findViewById(R.id.btn);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The edit toggle only relabels the action button, and the button's click handler
				// chooses delete or checkout by comparing its label, so the label text is the
				// mode.
				if (edit.getText().toString().equals("编辑")) {
					edit.setText("完成");
					btn.setText("删除", null);
				} else {
					edit.setText("编辑");
					btn.setText("结算", null);
				}
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete mode calls /api/shoppingcart/{name}/{guid} once per ticked entry on a
				// worker thread, then posts 2; with nothing ticked it still posts 2 and reloads.
				if (btn.getText().equals("删除")) {
					new Thread() {
						public void run() {
							for (int i = 0; i < guidlist.size(); i++) {
								httpget.getArray("/api/shoppingcart/" + name + "/"+ guidlist.get(i));
							}
							Message msg = Message.obtain();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}.start();
				}else{
					// Checkout mode: with no ticked rows a toast asks the user to choose items
					// instead of opening ConfirmOrders.
					for(int i=0;i<ProductItem.size();i++){
						ProductList.put(ProductItem.get(i));
					}
					if(ProductList.length()>0){
						Intent intent = new Intent(getApplicationContext(), ConfirmOrders.class);
						// ConfirmOrders receives the Double total and the ticked entries as JSON
						// text.
						intent.putExtra("total", sum);
						intent.putExtra("ProductList", ProductList.toString());
						ProductList = new JSONArray();
						startActivity(intent);
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), "请选择商品",Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});
	}
	
	public void getData(){
		new Thread() {
			public void run() {
				String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
				// Expects a JSON object whose "shoppingCart" array holds one object per cart
				// entry.
				StringBuffer result = httpget.getArray("/api/shoppingcart/"+ name);
				if(result.toString().length()==0){
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				}
				// Both lists are recreated on every fetch, so ticks and shop names from an earlier
				// fetch do not carry over.
				shopname = new ArrayList<String>();
				guidlist = new ArrayList<String>();
				try {
					JSONObject products = new JSONObject(result.toString());
					// Kept in a field because getChildName and the checkbox listener look entries
					// up in it later.
					companyList = products.getJSONArray("shoppingCart");
					for (int i = 0; i < companyList.length(); i++) {
						shopname.add(companyList.getJSONObject(i).getString("ShopName"));
					}
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// Text that is not JSON or lacks "shoppingCart" ends here and shows the
					// no-content view.
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/*添加商品列表*/
	public void addList() {
		// Each distinct shop gets its own MyAdapter holding that shop's entries, registered under
		// the shop name as the section title.
		for (int i = 0; i < shopname.size(); i++) {
			adapter = new MyAdapter(getChildName(shopname.get(i)));
			mCategoryAdapter.addCategory(shopname.get(i), adapter);	
		}
		pBar.dismiss();
		// 设置外观
		getListView().setAdapter(mCategoryAdapter);
		
		// 设置响应事件
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int i,long arg3) {
				Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
				// textView6 holds the row's ProductGuid, set in getView, and is used as the
				// product key for the details screen.
				intent.putExtra("guid",((TextView)view.findViewById(R.id.textView6)).getText().toString());
				startActivity(intent);
			}
		});
	}
	/**
	 * Raw cart entries from the latest fetch.
	 */
	JSONArray companyList;// 购物车产品信息
	
	// 孩子内容写法，改弄哪些属性值到时候就在这里改
	public List<Map<String, Object>> getChildName(String shopname) {
		// Scans all entries and keeps those whose ShopName matches, formatting BuyPrice to two
		// decimals, for example 12.5 becomes "12.50"; if an entry lacks a field, the JSONException
		// ends the scan and the rows gathered so far are returned.
		List<Map<String, Object>> subname = new ArrayList<Map<String, Object>>();

		try {
			for (int j = 0; j < companyList.length(); j++) {
				if (shopname.equals(companyList.getJSONObject(j).getString("ShopName"))) {
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("shopname",companyList.getJSONObject(j).getString("ShopName"));
					map.put("name",companyList.getJSONObject(j).getString("Name"));
					map.put("price",new DecimalFormat("0.00").format(companyList.getJSONObject(j).getDouble("BuyPrice")));
					map.put("proguid",companyList.getJSONObject(j).getString("ProductGuid"));
					map.put("guid",companyList.getJSONObject(j).getString("Guid"));
					map.put("buynum",companyList.getJSONObject(j).getString("BuyNumber"));
					map.put("spec",companyList.getJSONObject(j).getString("SpecificationName"));
					map.put("image",companyList.getJSONObject(j).getString("OriginalImge"));
					subname.add(map);
				}
			}
			return subname;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subname;
	}

	@Override
	public void onBackPressed() {
		// Opens the main screen before the default back handling closes this one.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		super.onBackPressed();
	}

	/**
	 * Rows for one shop; bm and mChecked run parallel to childlist by position.
	 */
	class MyAdapter extends BaseAdapter {
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
		List<Map<String, Object>> childlist;	//节点集合
		List<Boolean> mChecked;					//保存每个item的状态
		/**
		 * Keeps one inflated row per position, so convertView is never reused and each row keeps
		 * its own views and listeners.
		 */
		HashMap<Integer, View> map = new HashMap<Integer, View>();
		public MyAdapter(List<Map<String, Object>> list) {
			childlist = list;
			mChecked = new ArrayList<Boolean>();
			// Every slot is added before its load starts, so the worker threads can set entries by
			// index.
			for(int i = 0;i < childlist.size();i ++){
				bm.add(null);
				mChecked.add(false);		
				addbm(i);
			}
		}

		/**
		 * Tries the local cache first: a hit fills the slot and posts 3, and a miss falls through
		 * to bmdown for a download.
		 */
		private void addbm(int position) {
			final int pos = position;
			Thread thread = new Thread() {
				public void run() {
					String path = "" + childlist.get(pos).get("image");
					Bitmap photo = database.imgQuery("proimage", path);
					if (bm.size() > pos) {
						if (photo!= null) {
							bm.set(pos, photo);
							Message message = Message.obtain();
							message.what = 3;
							handler.sendMessage(message);
						}else{
							bmdown(pos);
						}
					} else {
						if (photo!= null && !photo.isRecycled()) {
							photo.recycle();// 回收图片所占的内存
						}
					}
				}
			};
			thread.start();
		}
		
		/**
		 * Downloads the image and scales it to exactly 150 by 150; a 300 by 600 image gets factors
		 * 0.5 and 0.25, so the aspect ratio is not kept. The result fills the slot, posts 3 and is
		 * cached.
		 */
		private void bmdown(int position) {
			final int pos = position;
			Thread thread = new Thread() {
				public void run() {
					String path = "" + childlist.get(pos).get("image");
					
					Bitmap temp = httpget.getImage(path);
					if (temp != null && bm.size() > pos) {
						float width = temp.getWidth();
						float height = temp.getHeight();
						Matrix matrix = new Matrix();
						float scaleWidth = ((float) 150 / width);
						float scaleHeight = ((float) 150 / height);
						matrix.postScale(scaleWidth, scaleHeight);
						Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0, (int) width, (int) height, matrix, true);
						bm.set(pos, lphoto);
						Message message = Message.obtain();
						message.what = 3;
						handler.sendMessage(message);
						database.imgInsert("proimage", path, lphoto);
					} else {
						if (temp != null && !temp.isRecycled()) {
							temp.recycle();// 回收图片所占的内存
						}
					}
				}
			};
			thread.start();
		}

		public int getCount() {
			return childlist.size();
		}

		/**
		 * No item objects or ids are exposed; rows are read straight from childlist.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;//创建内部类对象
			View view = null;
			if (map.get(position) == null) {
				LayoutInflater flater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = flater.inflate(R.layout.item_cart, null);//加载item布局
				view.setBackgroundResource(R.drawable.listbg);
				holder = new ViewHolder();//创建ViewHolder类对象保存item里控件的数据
				holder.text1 = (TextView) view.findViewById(R.id.textView1);
				holder.text2 = (TextView) view.findViewById(R.id.textView2);
				holder.text3 = (TextView) view.findViewById(R.id.textView3);
				holder.text4 = (TextView) view.findViewById(R.id.textView4);
				holder.text5 = (TextView) view.findViewById(R.id.textView5);
				holder.text6 = (TextView) view.findViewById(R.id.textView6);
				holder.check = (CheckBox) view.findViewById(R.id.check);
				holder.imageview = (ImageView) view.findViewById(R.id.imageView1);
				map.put(position, view);
				//对checkBox控件设置监听事件
				holder.check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						mChecked.set(position, cb.isChecked());//获取控件的状态:被选中;没有被选中
					}
				});
				view.setTag(holder);//view视图标识
			} else {
				view = map.get(position);
				holder = (ViewHolder) view.getTag();//获取控件的数据
			}
			//控件赋值
			holder.text1.setText(""+childlist.get(position).get("name"));//商品名称
			// The leading ￥ matters, because check_click drops the first character with
			// substring(1) before parsing the price.
			holder.text2.setText("￥"+childlist.get(position).get("price"));
			holder.text4.setText(""+childlist.get(position).get("buynum"));//数量
			// Semicolons in the spec become spaces, for example "Red;XL" shows as "Red XL".
			holder.text5.setText(childlist.get(position).get("spec").toString().replace(";", " "));//规格
			holder.text6.setText(""+childlist.get(position).get("proguid"));//商品guid
			//设置checkBox的状态
			holder.check.setChecked(mChecked.get(position));
			//为每一个checkBox设置监听器
			holder.check.setOnCheckedChangeListener(new check_click(holder,position));
		
			// Until the thumbnail slot is filled the layout's default image stays, and message 3
			// triggers the rebind that sets it.
			ImageView imageview = (ImageView) view.findViewById(R.id.imageView1);
			if (bm.get(position) != null) {
				imageview.setImageBitmap(bm.get(position));
			}
			
			return view;
		}
		
		/**
		 * listview的item里有控件checkbox
		 */
		public class check_click implements CompoundButton.OnCheckedChangeListener {
			ViewHolder holder;
			int position;//首先在构造函数中接收两个参数
			public check_click(ViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					guidlist.add(""+childlist.get(position).get("guid"));
					// For a row showing "￥12.50" with quantity "2", the total grows by 12.50 × 2 =
					// 25.0, and unticking subtracts the same amount.
					sum += Float.parseFloat(holder.text2.getText().toString().substring(1))*Integer.parseInt(holder.text4.getText().toString());
					for(int i=0;i<companyList.length();i++){
						try {
							// Matching is by cart Guid, so only this row's entry is added.
							if(childlist.get(position).get("guid").equals(companyList.getJSONObject(i).getString("Guid"))){
								ProductItem.add(companyList.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
                }else{
                	// Removes one occurrence of this row's Guid.
                	guidlist.remove(childlist.get(position).get("guid"));
                	sum -= Float.parseFloat(holder.text2.getText().toString().substring(1))*Integer.parseInt(holder.text4.getText().toString());
                	for(int i=0;i<companyList.length();i++){
						try {
							if(childlist.get(position).get("guid").equals(companyList.getJSONObject(i).getString("Guid"))){
								ProductItem.remove(companyList.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
                }
				((TextView) findViewById(R.id.total)).setText("总计（不含运费）￥" + new DecimalFormat("0.00").format(sum));
			}
		}
	}
	
	/**
	 * Row views looked up once when a row is inflated and then kept as the row's tag.
	 */
	static class ViewHolder {
		TextView text1,text2,text3,text4,text5,text6;
		CheckBox check;
		ImageView imageview;
	}
}
