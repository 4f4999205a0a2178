/*
 * Shows one shop's home page, with counts, profile, two product grids and a collect button. On
 * creation it starts background threads that each fetch one part from the server and post a
 * Message to the shared handler, which updates the views on the main thread. The message code
 * chooses the step: 1, 6 and 7 set the counters, 3 and 5 refresh the grids, 8 fills the profile
 * and starts image downloads that report back as 9 and 10, and 4 and 11 set the collect button.
 * Fields such as list, allnum, newgoods, youhui and sellid are written by the worker threads and
 * read later by the handler and click listeners. The progress dialog is built in getData, so that
 * call must come before any show or dismiss.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.CircleImageView;
import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetails extends Activity {
	
    /**
     * One HttpConn serves every worker thread, and each request passes it a server-relative path
     * with shopid appended.
     */
    private HttpConn httpget = new HttpConn();
    /**
     * Built in getData, which onCreate runs before the other steps, so handler cases 1 and 4 and
     * the collect click find it non-null.
     */
    private Dialog pBar;
    private String shopid;
    /**
     * adapter1 loads product type 4 and reports with message 3; adapter2 loads type 1 and reports
     * with message 5.
     */
    private GridViewAdapter adapter1,adapter2;
    /**
     * Holds the "Shop" object from the shop info reply. The worker sets it before sending message
     * 8, so addShopData can read it on the main thread.
     */
    private JSONObject list;
    private DisplayImageOptions options;
    /**
     * Each holds the "Count" string from its reply and stays null until that thread finishes. The
     * values are forwarded to ShopInfo as extras.
     */
    private String allnum,youhui,newgoods;
    /**
     * MemLoginID of the first product in the shop's list. The collect click compares it with the
     * login name so a seller cannot collect their own shop.
     */
    private String sellid;
    private String name;
    /**
     * Starts true, so the collect button does nothing until the check reply (message 11) sets the
     * real state. It is set true again as soon as an add request starts, so repeated taps send
     * only one request.
     */
    private Boolean isCollected = true;
    private ImageView img;
    /**
     * Shared by all rows: getView overwrites it with each row's image URL just before loading.
     */
    private String image;
    /**
     * Created as a field while the activity is constructed, so it runs on the main thread. Every
     * worker thread changes views only by sending it a message.
     */
    Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Closes the dialog that getData opened, once the total product count has
                    // arrived.
                    pBar.dismiss();
                    ((TextView)findViewById(R.id.all)).setText(msg.obj.toString());
                    break;
                case 3:
                    adapter1.notifyDataSetChanged();
                    break;
                case 4:
                	pBar.dismiss();
                	((Button)findViewById(R.id.but_colshop)).setText("已收藏");
                	((Button)findViewById(R.id.but_colshop)).setTextColor(getResources().getColor(android.R.color.white));
                	((Button)findViewById(R.id.but_colshop)).setBackgroundResource(R.drawable.shop_shou_ye_yiguanzhu);
                	// The button is shown as collected whatever the reply says. Only the toast
                	// differs: a return of "200" shows the success text, and any other value shows
                	// the already-collected text.
                	if (msg.obj.toString().equals("200")) {
	                    Toast toast = Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT);
	                    toast.setGravity(Gravity.CENTER, 0, 0); 
	            		toast.show();
               	  }else {
            		  Toast toast = Toast.makeText(getApplicationContext(), "已收藏", Toast.LENGTH_SHORT);
 	                    toast.setGravity(Gravity.CENTER, 0, 0); 
 	            		toast.show();
               	     }
                    break;
                case 5:
                    adapter2.notifyDataSetChanged();
                    break;
                case 6:
                	((TextView)findViewById(R.id.newgoods)).setText(msg.obj.toString());
                	break;
                case 7:
                	((TextView)findViewById(R.id.youhui)).setText(msg.obj.toString());
                	break;
                case 8:
                	// The worker stored the shop object in list before sending this message, so it
                	// is ready here.
                	addShopData();
                	break;
                case 9:
                	// When the "isdown_img" preference is true, downloaded images are not shown.
                	// The default is false, and getView uses the same check for grid images.
                	boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
                	if (!isdown_img) {
						((CircleImageView)findViewById(R.id.imageView1)).setImageBitmap((Bitmap)msg.obj);
					}
                	break;
                case 10:
                	ImageView imageview2 = (ImageView) findViewById(R.id.imageView2);
                	imageview2.setImageBitmap((Bitmap) msg.obj);
                	break;
                	
                case 11:
                	// Compares the "return" field as a string. Any value other than "true" leaves
                	// the button reading as not collected and enables the collect click.
                	if(msg.obj.toString().equals("true")){
                		((Button)findViewById(R.id.but_colshop)).setText("已收藏");
            			((Button)findViewById(R.id.but_colshop)).setTextColor(getResources().getColor(R.color.white));
            			((Button)findViewById(R.id.but_colshop)).setBackgroundResource(R.drawable.shop_shou_ye_yiguanzhu);
            			isCollected = true;
        			}else{
        				((Button)findViewById(R.id.but_colshop)).setText("收藏");
        				isCollected = false;
        			}
                	break;
            }
            super.handleMessage(msg);
        }
    };
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copyshop_details);
        // Every request URL and child Intent below uses this id.
        shopid = getIntent().getStringExtra("shopid");
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        name = sp.getString("name", "");
        
  	   // 文件下载   
        ImageLoaderConfiguration  config = new ImageLoaderConfiguration.Builder(ShopDetails.this)
         .threadPoolSize(3)
         .threadPriority(Thread.NORM_PRIORITY - 2)
         .denyCacheImageMultipleSizesInMemory()
         .build();

  	    // Sets up the shared ImageLoader before any grid row calls displayImage with the options
  	    // below.
  	    ImageLoader.getInstance().init(config);
 	   
 	   // Used by getView: pic1 appears while loading, for an empty URI and on failure. Images are
 	   // cached in memory and on disc and decoded as RGB_565.
 	   options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
 				.showImageOnLoading(R.drawable.pic1)
 				.showImageForEmptyUri(R.drawable.pic1)
 				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
 				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
 				.build();
        
        // getData runs first because it creates the dialog. initLayout and addData attach
        // listeners and build both adapters. The later calls only start threads, and their replies
        // may arrive in any order.
        getData();
        initLayout();
        addData();
        getDatanew();
        getDatayh();
        getDatashop();
        img = (ImageView)findViewById(R.id.gallerya);
   		img.setFocusable(true);
   		img.setFocusableInTouchMode(true);
   		img.requestFocus();
   		img.requestFocusFromTouch();
   		
        // Asks the server whether the logged-in name has collected this shop. The "return" field
        // travels in message 11.
        new Thread(){
        	public void run() {
        		
        		// name is the stored login name and is an empty string when none is saved. The
        		// request is sent either way.
        		StringBuffer cc = httpget.getArray("/api/Shopcollect/Check?memLoginID="+name+"&shopid="+shopid);
				JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(cc.toString());
					Message m=Message.obtain();
	            	 m.obj = jsonobject.getString("return");
	            	 m.what=11;
	            	handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		
        	};
        	
        }.start();
        
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the window goes away, because a dialog still showing after its
        // activity is destroyed is reported as a leaked window.
        if (pBar != null) {
            pBar.dismiss();
        }
        super.onDestroy();
    }
    
    // 获取商家信息
    private void getDatashop() {
		new Thread(){
    		public void run() {
		    	// Message 8 carries no object: the data reaches the main thread through the list
		    	// field.
		    	StringBuffer shop = httpget.getArray("/api/shopsinfo/"+shopid);
				JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(shop.toString());
					Message m=Message.obtain();
					list=jsonobject.getJSONObject("Shop");
					m.what=8;
					handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		};
    	}.start();
	}
    
	// 根据店铺ID获取优惠商品数量
    private void getDatayh() {
		new Thread(){
    		public void run() {
		    	// Requests type 4 products but reads only the "Count" total. pageCount=6 limits
		    	// only the items returned, not the count.
		    	StringBuffer resultyh = httpget.getArray("/api/product1/type/?type=4&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="+shopid);
				JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(resultyh.toString());
					youhui = jsonobject.getString("Count");
					Message m=Message.obtain();
	            	 m.obj = youhui;
	            	 m.what=7;
	            	handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		};
    	}.start();
	}
    
    // 根据店铺ID获取新品商品数量
    private void getDatanew() {
		new Thread(){
    		public void run() {
		    	// Same request as getDatayh but for type 1. Only "Count" is read and shown through
		    	// message 6.
		    	StringBuffer resultnew = httpget.getArray("/api/product1/type/?type=1&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="+shopid);
				JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(resultnew.toString());
					newgoods = jsonobject.getString("Count");
					Message m=Message.obtain();
            	 m.obj = newgoods;
            	 m.what=6;
            	handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		};
    	}.start();
	}

	// 获取店铺商品总数及卖家账号
    public void getData() {
        // The dialog is shown at once on the main thread. Message 1 or the catch below closes it.
        pBar = new Dialog(this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        new Thread(){
            public void run() {
                // pageCount=1 is enough because only Count and the seller of the first product are
                // read. An empty Data array leaves sellid null. A malformed reply sends no message
                // 1 and only closes the dialog.
                StringBuffer result2 = httpget.getArray("/api/product/list/-1?sorts=SaleNumber&isASC=true&pageIndex=1&pageCount=1&shopid="+shopid+"&name=");
                JSONObject jsonobject;
                try {
                    jsonobject = new JSONObject(result2.toString());
                    allnum = jsonobject.getString("Count");
                    JSONObject first = jsonobject.getJSONArray("Data").optJSONObject(0);
                    sellid = first == null ? null : first.getString("MemLoginID");
                    Message m=Message.obtain();
                   	m.obj = allnum;
                   	m.what=1;
                   	handler.sendMessage(m);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pBar.dismiss();
                }
            };
        }.start();
    }
    
    private void addShopData() {
    	try {
			((TextView)findViewById(R.id.textView1)).setText(list.getString("ShopName"));
			// "0.00" always gives two decimals: 97.5 becomes "97.50" and 100 becomes "100.00".
			DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0 
			((TextView)findViewById(R.id.textView2)).setText("好评率："+df.format(list.getDouble("HaoPingLV"))+"%");
			// Each image is downloaded on its own thread. The banner comes back as message 9 and
			// the picture as message 10.
			getBanner(list.getString("Banner"));
			getPic(list.getString("Pic"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void addData() {
    	((RelativeLayout)findViewById(R.id.lsearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent it=new Intent(getApplicationContext(),ShopSearchActivity.class);
            	// ShopSearchActivity and SearchResult get shopid as a ready query fragment
            	// "&shopid=…", while NewGoodsActivity2 and ShopInfo get the bare id.
            	it.putExtra("shopid", "&shopid="+shopid);
            	startActivity(it);
            }
        });
        ((LinearLayout)findViewById(R.id.allnew)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent it=new Intent(getApplicationContext(),NewGoodsActivity2.class);
            	// Type "11" opens the new-goods list and "14" the recommended list. The more1 and
            	// more2 links below use the same pair.
            	it.putExtra("type", "11");
            	it.putExtra("shopid",shopid);
            	it.putExtra("title","新品上架");
            	startActivity(it);
            }
        });
        ((LinearLayout)findViewById(R.id.allyouhui)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent it=new Intent(getApplicationContext(),NewGoodsActivity2.class);
            	it.putExtra("type", "14");
            	it.putExtra("shopid",shopid);
            	it.putExtra("title","精品推荐");
            	startActivity(it);
            }
        });
        ((Button)findViewById(R.id.but_tolshop)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent=new Intent(getApplicationContext(),ShopInfo.class);
        		intent.putExtra("shopid", shopid);
        		// These counts are null if their threads have not yet returned when the button is
        		// tapped.
        		intent.putExtra("allnum", allnum);
        		intent.putExtra("newgoods", newgoods);
        		intent.putExtra("youhui", youhui);
            	startActivity(intent);
        	}
		});
 
        ((Button)findViewById(R.id.allbtn)).setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	Intent intent=new Intent(getApplicationContext(),SearchResult.class);
            	// Sets the static HttpConn.mess to "shop" before the search screen starts and also
            	// passes the same value as an extra.
            	HttpConn.mess = "shop";
            	intent.putExtra("type", "list");
        		intent.putExtra("shopid", "&shopid="+shopid);
        		intent.putExtra("searchstr", "");
        		
        		intent.putExtra("mess", HttpConn.mess);
        		startActivity(intent);
            }
        });
        ((LinearLayout)findViewById(R.id.allnum)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent=new Intent(getApplicationContext(),SearchResult.class);
            	HttpConn.mess = "shop";
            	intent.putExtra("type", "list");
        		intent.putExtra("shopid", "&shopid="+shopid);
        		intent.putExtra("searchstr", "");
        		
        		intent.putExtra("mess", HttpConn.mess);
        		startActivity(intent);
            }
        });
        ((Button)findViewById(R.id.but_colshop)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 收藏店铺
				if (isCollected == false) {
					// Without a login the login screen opens first; the name is read again after it.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					if (!sp.getBoolean("islogin", false)) {
						startActivity(new Intent(getApplicationContext(),UserLogin.class));
						return;
					}
					// The name is read again here because a login made after onCreate would not be
					// in the field yet.
					name = sp.getString("name", "");
					// When sellid is null because the shop's product list came back empty, every
					// name differs from it and the collect request goes ahead.
					if(!name.equals(sellid)){
						isCollected = true;
		        		pBar.show();
		        		new Thread(){
		        			public void run() {
		        					StringBuffer result = httpget.getArray("/api/Shopcollect/Add?memLoginID="+name+"&shopid="+shopid);
		        					JSONObject jsonobject;
		        					try {
		        						jsonobject = new JSONObject(result.toString());
		        						Message m=Message.obtain();
		        						m.obj = jsonobject.getString("return");
		        						m.what=4;
		        						handler.sendMessage(m);
		        					} catch (JSONException e) {
		        						e.printStackTrace();
		        					}
		        			};
		        		}.start();//运行线程   	
		        	 
		        	}else{
		        		Toast.makeText(getApplicationContext(), "不能收藏自家店铺", Toast.LENGTH_SHORT).show();
		        	}
					
				}
				
				
			}
		});
        
        findViewById(R.id.more1).setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			Intent it=new Intent(getApplicationContext(),NewGoodsActivity2.class);
            	it.putExtra("type", "14");
            	it.putExtra("shopid",shopid);
            	it.putExtra("title","推荐商品");
            	startActivity(it);
    		}
        });
        GridView gridview1 = (GridView)findViewById(R.id.gridview1);
        gridview1.setSelector(new ColorDrawable(Color.TRANSPARENT));	//去掉点击空白区域不正常
        // The first grid shows type 4 products, and its "more" link opens type "14".
        adapter1 = new GridViewAdapter(4);
        gridview1.setAdapter(adapter1);
        gridview1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				try {
					Intent intent=new Intent(getApplicationContext(),ProductDetails.class);
	            	// getInfo returns null for a position it cannot read. The "Guid" of the tapped
	            	// product is passed to ProductDetails.
	            	intent.putExtra("guid", adapter1.getInfo(position).getString("Guid"));
	            	startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
        
        findViewById(R.id.more2).setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			Intent it=new Intent(getApplicationContext(),NewGoodsActivity2.class);
            	it.putExtra("type", "11");
            	it.putExtra("shopid",shopid);
            	it.putExtra("title","新品上架");
            	startActivity(it);
    		}
        });
        GridView gridview2 = (GridView)findViewById(R.id.gridview2);
        gridview2.setSelector(new ColorDrawable(Color.TRANSPARENT));	//去掉点击空白区域不正常
        // The second grid shows type 1 products, and its "more" link opens type "11".
        adapter2 = new GridViewAdapter(1);
        gridview2.setAdapter(adapter2);
        gridview2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				try {
					Intent intent=new Intent(getApplicationContext(),ProductDetails.class);
					intent.putExtra("guid", adapter2.getInfo(position).getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

    }
    
    /**
     * A grid adapter that fetches up to six products of one type when it is constructed. getCount
     * stays 0 until the worker fills bm, and then message 3 or 5 calls notifyDataSetChanged so the
     * rows appear.
     */
    class GridViewAdapter extends BaseAdapter {
        /**
         * Holds only null placeholders, one per product. Its size is the row count, and no bitmaps
         * are ever stored in it.
         */
        private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
        /**
         * Starts as an empty array so getInfo and getView work before the reply. The worker then
         * replaces it with the reply's "Data" array.
         */
        private JSONArray companyList = new JSONArray();
        public GridViewAdapter(final int type) {
            new Thread(){
                public void run() {
                    StringBuffer result = httpget.getArray("/api/product1/type/?type="+type+"&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="+shopid);
                    JSONObject jsonobject;
                    try {
                        jsonobject = new JSONObject(result.toString());
                        companyList = jsonobject.getJSONArray("Data");
                        int len = companyList.length();
                        for (int i = 0; i < len; i++) {
                            bm.add(null);
                        }
                        Message message = Message.obtain();
                        // Type 4 maps to message 3 and type 1 to message 5. Any other type leaves
                        // what at 0, which the handler has no case for.
                        if (type == 4) {
                            message.what = 3;
                        }
                        if (type == 1) {
                            message.what = 5;
                        }
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                };
            }.start();//运行线程
        }
        /**
         * Returns null, not an exception, when the position is out of range or the entry is not a
         * JSON object.
         */
        public JSONObject getInfo(int position) {
        	JSONObject result = null;
            try {
                result = companyList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getCount() {
            return bm.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, since the row data is read directly from companyList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates main_item2 only when there is none to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_item2, parent, false);
            }
            try {
            	TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            	TextView text3 = (TextView) convertView.findViewById(R.id.text3);
            	text2.setText(companyList.getJSONObject(position).getString("Name"));
            	DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0 
            	text3.setText("￥"+df.format(companyList.getJSONObject(position).getDouble("ShopPrice")));
            	ImageView imageview = (ImageView) convertView.findViewById(R.id.img);
            	// Keeps the text before the first underscore as the image URL: "img/p1_big.jpg"
            	// gives "img/p1". A value with no underscore is used whole.
            	String[] spStr=companyList.getJSONObject(position).getString("OriginalImage").split("_");
               	 
            	image=spStr[0];
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	boolean isdown_img = sp.getBoolean("isdown_img", false);
            	if(!isdown_img){
              		ImageLoader.getInstance().displayImage(image, imageview, options);
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return convertView;
        }
    }
    
    /**
     * Downloads the shop banner and scales it to exactly 100×100 pixels, ignoring its aspect
     * ratio. For example, 400×200 gives scale factors 0.25 and 0.5, which both land on 100. The
     * result goes to the round image view through message 9.
     */
    public void getBanner(final String path) {
        new Thread() {
            public void run() {
                final Bitmap temp = httpget.getImage(path);
                // If the download returns null, no message is sent and the view keeps whatever it
                // already shows.
                if (temp  != null) {
                	 //取得图片
                    float width = temp.getWidth();
                    float height = temp.getHeight();
                    //计算缩放比例
                    float scaleWidth = 100.0f / width;
                    float scaleHeight = 100.0f / height;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    //得到新的图片
                    Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, (int) width, (int) height, matrix, true);
                    
                    Message m=Message.obtain();
                	m.what=9;
                	m.obj= bitmap;
                	handler.sendMessage(m);
                }
            };
        }.start();
    }
    
    /**
     * Downloads the shop picture at its original size and posts it as message 10 to imageView2.
     * Unlike the banner and grid images, it is shown whatever isdown_img says.
     */
    public void getPic(final String path) {
        new Thread() {
            public void run() {
                final Bitmap temp = httpget.getImage(path);
                if (temp  != null) {
                	Message m=Message.obtain();
                	m.what=10;
                	m.obj=temp;
                	handler.sendMessage(m);
                }
            };
        }.start();
    }
    
    /**
     * Tapping the back view only finishes this activity.
     */
    private void initLayout() {
        ((LinearLayout)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
