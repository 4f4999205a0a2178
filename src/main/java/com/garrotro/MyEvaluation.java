/*
 * Shows one order's products so the user can rate each item, write a comment and score the shop on
 * three rating bars, then posts one comment request per product. The order and its product list
 * arrive as JSON strings in the launching intent and feed both the list rows and the submit
 * request. Row widgets write into two shared maps keyed by row position, which the submit thread
 * reads back by index. Worker threads for submitting and for loading images report to the UI
 * thread through one Handler: message 1 carries the submit result, and message 2 asks the list to
 * redraw once a thumbnail is ready.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;
import com.garrotro.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Handler is an anonymous inner class, so it can call the activity's methods from
 * handleMessage on the main thread.
 */
@SuppressLint("HandlerLeak")
public class MyEvaluation extends Activity {
	private HttpConn httpget=new HttpConn();	//自定义http获取工具类
	private ImplementDao database=new ImplementDao(this);	//本地数据库
	/**
	 * Created in initLayout only when both intent extras parse; handler message 2 refreshes it.
	 */
	private MyAdapter adapter;
	/**
	 * One JSON object per ordered product, read by index for ProductGuid, ProductName,
	 * SpecificationName, BuyPrice, BuyNumber and ProductImg.
	 */
	private JSONArray ProductList;
	/**
	 * The order record, which supplies MemLoginID, ShopID, ShopID2, ShopName and Guid for every
	 * submit request.
	 */
	private JSONObject object;
	/**
	 * Row position as a string mapped to the chosen rating: good is 5, mid is 3, bad is 1. Entries
	 * only appear once a button is checked, so its size counts rated rows.
	 */
	private HashMap<String, Integer> radioList=new HashMap<String, Integer>();
	/**
	 * Row position as a string mapped to the latest comment text typed in that row.
	 */
	private HashMap<String, String> msgList=new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_evaluation);
		// initLayout must run first because it parses ProductList and object, which the submit
		// handler set up in getData reads.
		this.initLayout();
		this.getData();
	}
	
	public void initLayout() {
		LinearLayout back=(LinearLayout)findViewById(R.id.back);	//返回
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout more=(LinearLayout)findViewById(R.id.more);	//更多
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater=LayoutInflater.from(getApplicationContext());
				View view=inflater.inflate(R.layout.window_short, null);
				PopupWindow popWin=new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				popWin.setBackgroundDrawable(new BitmapDrawable());
				popWin.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int popbottom=(int)(50*getResources().getDisplayMetrics().density-5);	//获取底部高度
				int display=getWindowManager().getDefaultDisplay().getWidth();	//获取屏幕宽度
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width=((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();	//获取需要显示的视图宽度
				// The popup is centred horizontally and dropped below the title bar, offset by the
				// status bar height. For example, at density 2 the bar offset is 95 px; on a 1080
				// px wide screen with a 400 px menu, x is 340 and y is 95 plus frame.top.
				popWin.showAtLocation((View) findViewById(R.id.my_evaluation),Gravity.TOP,(display-width)/2,popbottom+frame.top);
				LinearLayout menu1=(LinearLayout)view.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Each menu entry starts its target screen, closes the popup and finishes
						// this activity, so the evaluation is abandoned.
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						popWin.dismiss();
						finish();
					}
				});
				LinearLayout menu2=(LinearLayout)view.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin=setting.getBoolean("islogin", false);
						// The login flag is read from the default shared preferences. Without it,
						// the login screen is opened with an extra whose key tells it which screen
						// was requested.
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), UserInfoCenter.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						popWin.dismiss();
						finish();
					}
				});
				LinearLayout menu3=(LinearLayout)view.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences setting=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin=setting.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						popWin.dismiss();
						finish();
					}
				});
				LinearLayout menu4=(LinearLayout)view.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), FenLeiActivity.class));
						popWin.dismiss();
						finish();
					}
				});
			}
		});
		Intent intent=getIntent();
		try {
			// Both extras must be valid JSON text. If either one fails to parse, the exception is
			// only logged and the list gets no adapter.
			ProductList=new JSONArray(intent.getStringExtra("array"));
			object=new JSONObject(intent.getStringExtra("object"));
			ListView listview=(ListView)findViewById(R.id.listview);
			adapter=new MyAdapter();
			listview.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getData() {
        Button no = (Button) findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// radioList gets one entry per product row, set by the good/mid/bad
            	// buttons. Submitting needs at least as many entries as products in the order.
            	if (radioList.size()<ProductList.length()) {
            		Toast.makeText(getApplicationContext(), "请对商品进行评价", Toast.LENGTH_SHORT).show();
            	} else if (((RatingBar)findViewById(R.id.rbar1)).getRating()==0 || ((RatingBar)findViewById(R.id.rbar2)).getRating()==0 || ((RatingBar)findViewById(R.id.rbar3)).getRating()==0) {
                	Toast.makeText(getApplicationContext(), "请选择店铺动态评分", Toast.LENGTH_SHORT).show();
            	} else {
                    // Disabling the button stops a second tap from sending duplicate comments
                    // while the worker thread runs. On both success and failure, the handler later
                    // finishes the activity.
                    v.setEnabled(false);
                    new Thread() {
                    	public void run() {
                		Log.i("fly", radioList.toString());	//测试使用
                		Log.i("fly", msgList.toString());	//测试使用
                    	try {
                    		String MemLoginID="";
                    		if (((CheckBox)findViewById(R.id.checkBox)).isChecked()) {	//是否匿名
                    			// When the anonymous box is checked, a fixed marker string is sent
                    			// as the member ID in place of the order's MemLoginID.
                    			MemLoginID="匿名";
                    		} else {
                    			MemLoginID=object.getString("MemLoginID");
                    		}
                        	// One POST is sent per product. Every response is parsed and a
                        	// failure code, if any, is reported.
                        	String ret="200";
                        	for (int i=0; i<ProductList.length(); i++) {
                        		// The body is built as form-style key=value pairs. Only the
                        		// comment is URL-encoded, and an empty or missing comment is
                        		// replaced by a fixed placeholder text. The three shop scores are
                        		// truncated to ints, and the same values are sent with every
                        		// product.
                        		StringBuffer result=httpget.postArray("/api/ProductComment/Add", "CommentType="+radioList.get(String.valueOf(i))+
                        				"&Speed="+(int)((RatingBar)findViewById(R.id.rbar1)).getRating()+
                        				"&Attitude="+(int)((RatingBar)findViewById(R.id.rbar2)).getRating()+
                        				"&Character="+(int)((RatingBar)findViewById(R.id.rbar3)).getRating()+
                        				"&Comment="+Uri.encode((!"".equals(msgList.get(String.valueOf(i)))&&msgList.get(String.valueOf(i))!=null?msgList.get(String.valueOf(i)):"暂无评价"))+
                        				"&ProductGuid="+ProductList.getJSONObject(i).getString("ProductGuid")+
                        				"&ShopID="+object.getString("ShopID2")+
                        				"&MemLoginID="+MemLoginID+
                						"&ShopLoginid="+object.getString("ShopID")+
                						"&ShopName="+object.getString("ShopName")+
                						"&OrderGuid="+object.getString("Guid")+
                						"&ProductName="+ProductList.getJSONObject(i).getString("ProductName")+
                						"&ProductPrice="+ProductList.getJSONObject(i).getString("BuyPrice"));
                        		// Each response must be a JSON object with a "return" field. Any
                        		// code other than "200" overwrites ret, so ret ends up holding the
                        		// last failing code, or "200" if all requests succeeded.
                        		String code=new JSONObject(result.toString()).getString("return");
                        		if (!"200".equals(code)) {
                        			ret=code;
                        		}
                        		// The result is posted once, after the request for the final
                        		// product, so the screen closes only after every product has been
                        		// sent.
                        		if (i==ProductList.length()-1) {
                                    Message msg=Message.obtain();
                                    msg.obj=ret;
                                    msg.what=1;
                                    handler.sendMessage(msg);
                        		}
                        	}
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON error in the order data or in any response stops the
                            // remaining posts. An empty string is sent, and the handler reports
                            // that as a failure.
                            Message msg=Message.obtain();
                            msg.obj="";
                            msg.what=1;
                            handler.sendMessage(msg);
                        }
                    	}
                    }.start();
            	}
            }
        });
    }
	
	/**
	 * Has one row per product. The bitmaps are kept in a parallel list indexed by position, which
	 * starts out as nulls and is filled by background loaders.
	 */
	class MyAdapter extends BaseAdapter {
		private ArrayList<Bitmap> bm=new ArrayList<Bitmap>();
		
		public MyAdapter() {
			for (int i=0; i<ProductList.length(); i++) {
				// The null slot is added before the loader starts, so the slot already exists when
				// the thread checks bm.size() and later calls set.
				bm.add(null);
				this.addbm(i);
			}
		}
		
		@Override
		public int getCount() {
			return ProductList.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				// Reuses the recycled row view when one is given. Every field and listener below
				// is reset for the new position.
				convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.evaluation_item, parent, false);
			}
			TextView text1=(TextView)convertView.findViewById(R.id.textView1);
			TextView text2=(TextView)convertView.findViewById(R.id.textView2);
			TextView text3=(TextView)convertView.findViewById(R.id.textView3);
			TextView text4=(TextView)convertView.findViewById(R.id.textView4);
			text4.setVisibility(View.VISIBLE);
			try {
				final String ProductName=ProductList.getJSONObject(position).getString("ProductName");
				text1.setText(ProductName);	//商品名称
				text2.setText(ProductList.getJSONObject(position).getString("SpecificationName").replace(";", " "));	//商品规格
				text3.setText("订单金额  ");	//订单金额
				// Line total is the unit price times the quantity with two decimals; for example,
				// 12.5 times 3 shows 37.50.
				text4.setText("￥"+new DecimalFormat("0.00").format(ProductList.getJSONObject(position).getDouble("BuyPrice")*ProductList.getJSONObject(position).getInt("BuyNumber")));	//商品价格
				final EditText msgText=(EditText)convertView.findViewById(R.id.editText);
				// The previous listener is removed and the stored text restored each time the row is
				// bound. Text is stored under the row position as a string, which is the same key the
				// submit loop reads.
				if (msgText.getTag() instanceof TextWatcher) {
					msgText.removeTextChangedListener((TextWatcher)msgText.getTag());
				}
				msgText.setText(msgList.get(String.valueOf(position)));
				TextWatcher watcher=new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void afterTextChanged(Editable s) {
						LogUtils.log("msgText.getText().toString(): "+msgText.getText().toString());
						msgList.put(String.valueOf(position), msgText.getText().toString());
					}
				};
				// The watcher is kept in the tag so the next bind of this recycled view can detach
				// it. Otherwise, the setText above would fire it and overwrite the comment of the
				// row this view showed before.
				msgText.setTag(watcher);
				msgText.addTextChangedListener(watcher);
				RadioButton good=(RadioButton)convertView.findViewById(R.id.good);
				RadioButton mid=(RadioButton)convertView.findViewById(R.id.mid);
				RadioButton bad=(RadioButton)convertView.findViewById(R.id.bad);
				// setOnCheckedChangeListener replaces whatever listener a previous bind attached,
				// so each button writes to the current position. Only checking a button records a
				// value; unchecking leaves the map unchanged.
				good.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Keyed by row position, so each product has its own rating.
							radioList.put(String.valueOf(position), 5);
						}
					}
				});
				mid.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							radioList.put(String.valueOf(position), 3);
						}
					}
				});
				bad.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							radioList.put(String.valueOf(position), 1);
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ImageView imageview=(ImageView)convertView.findViewById(R.id.imageView1);
			// A row keeps its current image until the loader for its position has filled the slot
			// and message 2 triggers a redraw.
			if (bm.get(position)!=null) {
				imageview.setImageBitmap(bm.get(position));
			}
			return convertView;
		}
		
		/**
		 * Looks up the image in the local database first, keyed by table name and image path, and
		 * falls back to a download only on a miss.
		 */
		private void addbm(final int position) {
			new Thread() {
				public void run() {
				try {
					String path=ProductList.getJSONObject(position).getString("ProductImg");	//图片路径
					// 数据库查询
					Bitmap photo=database.imgQuery("proimage", path);
					//安全控制
					if (bm.size()>position) {
						if (photo!=null) {
							bm.set(position, photo);
                			Message message=Message.obtain();
                			message.what=2;
                			handler.sendMessage(message);
						} else {
							// On a cache miss, the download runs on another new thread, so this
							// thread ends without waiting for it.
							bmdown(position);
						}
					} else {
						if (photo!=null && !photo.isRecycled()) {
							photo.recycle();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}.start();
		}
		
		private void bmdown(final int position) {
			new Thread() {
				public void run() {
				try {
					String path=ProductList.getJSONObject(position).getString("ProductImg");	//图片路径
					Bitmap temp=httpget.getImage(path);	//联网取数据
					if (temp!=null && bm.size()>position) {
					    // 得到图片的宽，高
					    float width=temp.getWidth();
					    float height=temp.getHeight();
					    // 得到缩放比例
					    Matrix matrix=new Matrix();
					    // The scale factors force the image to 150 by 150 pixels without keeping
					    // its aspect ratio. For example, a 300 by 600 source gets factors 0.5 and
					    // 0.25.
					    float scalex=150/width;
					    float scaley=150/height;
					    matrix.postScale(scalex, scaley);
					    Bitmap lphoto=Bitmap.createBitmap(temp, 0, 0, (int)width, (int)height, matrix, true);
					    bm.set(position, lphoto);
					    Message message=Message.obtain();
					    message.what=2;
					    handler.sendMessage(message);
					    // The scaled copy is written to the database after the redraw is
					    // requested, so the next lookup for this path hits the cache.
					    database.imgInsert("proimage", path, lphoto);
					} else {
						// The downloaded bitmap is recycled only when it was not used, either
						// because the download returned null or because the slot is missing.
						if (temp!=null && !temp.isRecycled()) {
							temp.recycle();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}.start();
		}
	}
	
	Handler handler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message 1 comes from the submit thread with a result code in obj. Message 2 comes
			// from the image loaders and carries no data.
			switch (msg.what) {
			case 1:
				// Only the exact string "200" counts as success. The empty string sent after a
				// parse error falls into the failure branch.
				if (((String)msg.obj).equals("200")) {
					Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "评价失败", Toast.LENGTH_SHORT).show();
				}
				// Result code 1 is returned with the launching intent on both success and failure,
				// and then the screen closes.
				setResult(1, getIntent());
				finish();
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		};
	};
}
