/*
 * Shows a list of products whose source, JSON shape and field names all depend on the "type"
 * intent extra. onCreate builds the image options, reads type and calls addList, which opens a
 * progress dialog and creates an ImageAdapter whose constructor fetches and parses the list on a
 * background thread. The thread reports back through handler messages: 1 carries the parsed array,
 * 2 means empty or unparsable, and 3 rebuilds the list. getView closes the dialog once rows draw,
 * item clicks open ProductDetails, and addLayout wires the title, back button and a popup
 * navigation menu. The type checks in the fetch, the row binding and the click listener have to
 * stay in step.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class NewGoodsActivity2 extends Activity {
    /**
     * shopid, brandguid and code are read from the intent in addList. type is set in onCreate and
     * again in onNewIntent, and the fetch thread, getView and the click listener read it.
     */
    String shopid, brandguid, code, type;

    /** This screen's own list adapter. Each addList call replaces it, and the handler and click listener use the latest one. */
    private ImageAdapter adapter;
    /**
     * One HTTP helper, used from the fetch thread. The numbered type cases call getArray1 and the
     * default case calls getArray.
     */
    private HttpConn httpget = new HttpConn();
    /**
     * Progress dialog shown while the fetch runs. Each addList call replaces it with a new one. It
     * is closed by the first getView, by message 2, or in onDestroy.
     */
    private Dialog pBar;

    /**
     * Built once in onCreate. The same drawable serves as the stub, empty-URI and failure image,
     * and loaded bitmaps are cached in memory and on disk.
     */
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.newgoods_main2);
        // Built before addList so the options already exist when the first row is drawn.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
            .showStubImage(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)
            .bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.pic1)
            .cacheInMemory().cacheOnDisc().build();
        // Must be set before addList, because the adapter's fetch thread switches on it as soon as
        // the adapter is constructed.
        type = getIntent().getStringExtra("type");
        addList();
        addLayout();
    }

    @Override
    protected void onDestroy() {
        if (pBar != null) {
            pBar.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the field changes here and nothing is refetched. getIntent() still returns the
        // intent that started the activity, so shopid, brandguid, code and the default-branch URL
        // keep reading its extras.
        type = intent.getStringExtra("type");
    }

    private void addList() {
        shopid = getIntent().getStringExtra("shopid");
        brandguid = getIntent().getStringExtra("brandguid");
        code = getIntent().getStringExtra("code");
        // A new dialog is made on every call, so message 3 shows a fresh spinner while it
        // refetches.
        pBar = new Dialog(this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        ListView listview = (ListView) findViewById(R.id.listview);
        // Constructing the adapter starts the fetch at once. It is attached while still empty, so
        // the list shows no rows until message 1 arrives.
        adapter = new ImageAdapter(this);
        listview.setAdapter(adapter);
        registerForContextMenu(listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int postion, long arg3) {
                try {
                    // Types "14" and "11" read the id under "Guid", and every other type reads
                    // "guid". The key has to match the JSON that type's fetch returns.
                    if ("14".equals(type) || "11".equals(type)) {
                        Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
                        // getInfo returns the row's JSON object from the adapter's current list;
                        // the position is the clicked row's index.
                        intent.putExtra("guid", adapter.getInfo(postion).getString("Guid"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
                        intent.putExtra("guid", adapter.getInfo(postion).getString("guid"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A missing id key is only logged, and no screen opens.
                    e.printStackTrace();
                }
            }
        });
    }

    // add layout
    private void addLayout() {
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        ((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes this screen and returns to whatever started it.
                finish();
            }
        });
        ((LinearLayout) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Inflated with no parent, so the popup layout's own size rules apply once it is
                // measured below.
                View popupWindow_view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short,
                    null);
                PopupWindow popupwindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                // The background drawable together with setFocusable(true) lets a touch outside
                // the popup dismiss it and lets the popup take key focus.
                popupwindow.setBackgroundDrawable(new BitmapDrawable());
                popupwindow.setFocusable(true);
                Rect frame = new Rect();
                // frame.top is the top of the visible area, which is the status bar height when a
                // status bar shows.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // Vertical offset in pixels below the visible top. At density 2.0 this is 50*2-6 =
                // 94, and at 1.5 it is 75-6 = 69. The cast truncates any fraction.
                int xoffInPixels = (int) (50 * getResources().getDisplayMetrics().density - 6);// Number
                // of
                // pixels
                // my
                // view
                // should
                // be
                // below
                // the
                // notification
                // bar
                int width = getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽(像素，如：480px)
                LinearLayout linearLayout = (LinearLayout) popupWindow_view.findViewById(R.id.linearLayout);
                // The view must be measured before showing, or getMeasuredWidth below would return
                // 0 and the popup would not be centred.
                popupWindow_view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int popuWidth = linearLayout.getMeasuredWidth();// 获取弹出框布局的宽度
                // Centres the popup horizontally. For example, a 480 px screen and a 200 px popup
                // give x = 140; with frame.top 50 and an offset of 94, y = 144.
                popupwindow.showAtLocation((View) findViewById(R.id.grid), Gravity.TOP, (width - popuWidth) / 2, frame.top
                    + xoffInPixels);
                LinearLayout menu1 = (LinearLayout) popupWindow_view.findViewById(R.id.menu1);
                menu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each menu entry starts another screen, dismisses the popup and finishes
                        // this activity, so back does not return to this list.
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        popupwindow.dismiss();
                        finish();
                    }
                });

                LinearLayout menu2 = (LinearLayout) popupWindow_view.findViewById(R.id.menu2);
                menu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "islogin" flag defaults to false, so a missing key sends the user to
                        // UserLogin.
                        boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("islogin", false);
                        if (islogin) {
                            startActivity(new Intent(getApplicationContext(), UserInfoCenter.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), UserLogin.class));
                        }
                        popupwindow.dismiss();
                        finish();
                    }
                });
                LinearLayout menu3 = (LinearLayout) popupWindow_view.findViewById(R.id.menu3);
                menu3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same login check as the entry above, but a logged-in user goes to the
                        // cart.
                        boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("islogin", false);
                        if (islogin) {
                            startActivity(new Intent(getApplicationContext(), CartActivity2.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), UserLogin.class));
                        }
                        popupwindow.dismiss();
                        finish();
                    }
                });
                LinearLayout menu4 = (LinearLayout) popupWindow_view.findViewById(R.id.menu4);
                menu4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the category screen.
                        startActivity(new Intent(getApplicationContext(), FenLeiActivity.class));
                        popupwindow.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The whole array is replaced and then a redraw is requested. Assigning it here,
                // not in the worker, keeps getCount and getView from reading it while it changes.
                adapter.companyList = (JSONArray) msg.obj;
                adapter.notifyDataSetChanged();
            }
            if (msg.what == 2) {
                // Shown both for an empty result and after a parse failure. The adapter keeps its
                // empty list.
                pBar.dismiss();
                ((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
            }
            if (msg.what == 3) {
                // Rebuilds the dialog, adapter and listener and refetches, using the current type
                // value.
                addList();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Holds the fetched rows as a JSONArray. Its constructor starts the download, so creating one
     * both attaches an empty list and begins filling it.
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount is 0 until message 1 swaps in the fetched array.
         */
        private JSONArray companyList = new JSONArray();

        public ImageAdapter(Context context) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Taken from the shared message pool. Only its what and obj fields are
                        // filled below.
                        Message msg = Message.obtain();
                        StringBuffer sb;
                        JSONArray list;
                        // Chooses the endpoint from type. Each numbered case fixes the query, and
                        // only "9" and "10" add an intent value (code or brandguid).
                        switch (type) {
                            case "9":
                                sb = httpget.getArray1("/Api/Main/Ashx/main.ashx?CategoryID="
                                    + code + "&showCountProduct=50&handle=ProductListForCategory");
                                break;
                            case "10":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=8&showcount=50&brandguid="
                                        + brandguid);
                                break;
                            case "8":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=1&showcount=50");
                                break;
                            case "7":
                                sb = httpget.getArray1(
                                    "/Api/Main/Ashx/main.ashx?CategoryID=005002&showCountProduct=14&handle=ProductListForCategory");
                                break;
                            case "6":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=6&shoptype=1&showcount=50");
                                break;
                            case "5":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=2&showcount=50");
                                break;
                            case "4":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=3&showcount=50");
                                break;
                            case "3":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=3&shoptype=0&showcount=50");
                                break;
                            case "1":
                                sb = httpget
                                    .getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=0&showcount=50");
                                break;
                            default:
                                // Example: with type "14" and a non-empty shopid, substring(1)
                                // sends "type=4" to the product1 path. Without a shopid, the full
                                // "14" goes to the product2 path. Both ask for page 1 with up to
                                // 600 rows.
                                if (shopid != null && !"".equals(shopid)) {
                                    sb = httpget.getArray("/api/product1/type/?type="
                                        + getIntent().getStringExtra("type").substring(1)
                                        + "&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=600&shopid="
                                        + shopid);
                                } else {
                                    sb = httpget.getArray("/api/product2/type/?type="
                                        + getIntent().getStringExtra("type")
                                        + "&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=600");
                                }
                                break;
                        }
                        // The listed types return a bare JSON array. Types "9" and "7" wrap it
                        // under "ProductListForCategory", and every other type wraps it under
                        // "Data". Malformed text throws JSONException, which is handled below as
                        // message 2.
                        if (!"1".equals(type) && !"3".equals(type) && !"4".equals(type) && !"5".equals(type)
                            && !"6".equals(type) && !"8".equals(type) && !"10".equals(type)) {
                            if ("9".equals(type) || "7".equals(type)) {
                                list = new JSONObject(sb.toString()).getJSONArray("ProductListForCategory");
                            } else {
                                list = new JSONObject(sb.toString()).getJSONArray("Data");
                            }
                        } else {
                            list = new JSONArray(sb.toString());
                        }
                        // An empty array is reported as message 2, not 1, so the no-content text
                        // appears instead of an empty list.
                        if (list.length() == 0) {
                            msg.what = 2;
                        } else {
                            msg.what = 1;
                            msg.obj = list;
                        }
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure is reported the same way as an empty result, which
                        // closes the dialog.
                        handler.sendEmptyMessage(2);
                    }
                }
            }.start();
        }

        /**
         * Returns null after logging when the position has no JSON object, so callers get null
         * instead of an exception.
         */
        public JSONObject getInfo(int postion) {
            JSONObject jobj = null;
            try {
                jobj = companyList.getJSONObject(postion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jobj;
        }

        @Override
        public int getCount() {
            // This is zero until message 1 hands over the fetched list on the main thread and
            // triggers a redraw.
            return companyList.length();
        }

        /**
         * Returns the position itself, not the row data; row data is read through getInfo.
         */
        @Override
        public Object getItem(int postion) {
            return postion;
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(int postion, View convertView, ViewGroup parent) {
            // The first row drawn closes the progress dialog, so the spinner stays up until data
            // is actually shown.
            if (pBar.isShowing()) {
                pBar.dismiss();
            }
            // Recycled rows skip inflation, and the background is set only once, on a newly
            // inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_itemgoods, parent,
                    false);
                convertView.setBackgroundResource(R.drawable.listbg);
            }
            try {
                TextView textview1 = (TextView) convertView.findViewById(R.id.textView1);
                TextView textview2 = (TextView) convertView.findViewById(R.id.textView2);
                TextView textview22 = (TextView) convertView.findViewById(R.id.textView22);
                // Lowercase keys belong to the bare-array types. "9" and "7" use capitalised keys
                // and hide the extra text view, as the first group does. The remaining types use
                // capitalised keys and leave textView22 as the layout or the recycled row set it.
                // DecimalFormat "0.00" turns 12.5 into "12.50" and 3 into "3.00".
                if ("1".equals(type) || "3".equals(type) || "4".equals(type) || "5".equals(type) || "6".equals(type)
                    || "8".equals(type) || "10".equals(type)) {
                    textview1.setText(companyList.getJSONObject(postion).getString("name"));
                    textview2.setText("￥" + new DecimalFormat("0.00")
                        .format(companyList.getJSONObject(postion).getDouble("shopprice")));
                    textview22.setVisibility(View.GONE);
                } else {
                    if ("9".equals(type) || "7".equals(type)) {
                        textview1.setText(companyList.getJSONObject(postion).getString("Name"));
                        textview2.setText("￥"
                            + new DecimalFormat("0.00").format(companyList.getJSONObject(postion).getDouble("ShopPrice")));
                        textview22.setVisibility(View.GONE);
                    } else {
                        textview1.setText(companyList.getJSONObject(postion).getString("Name"));
                        textview2.setText("￥"
                            + new DecimalFormat("0.00").format(companyList.getJSONObject(postion).getDouble("ShopPrice")));
                    }
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView1);
                // When "isdown_img" is true, no image is requested for the row. The default false
                // means images load when the key is missing.
                boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("isdown_img", false);
                if (!isdown_img) {
                    if ("1".equals(type) || "3".equals(type) || "4".equals(type) || "5".equals(type) || "6".equals(type)
                        || "8".equals(type) || "10".equals(type)) {
                        String img = companyList.getJSONObject(postion).getString("originalimage");
                        // Paths that do not start with "http" get the site's host prepended. The
                        // default-branch image below is passed on unchanged.
                        if (!img.startsWith("http")) {
                            img = "http://www.mall.example" + img;
                        }
                        // Loads asynchronously into the view using the shared options built in
                        // onCreate.
                        ImageLoader.getInstance().displayImage(img, imageview, options);
                    } else {
                        if ("9".equals(type) || "7".equals(type)) {
                            String img = companyList.getJSONObject(postion).getString("ThumbImage");
                            if (!img.startsWith("http")) {
                                img = "http://www.mall.example" + img;
                            }
                            ImageLoader.getInstance().displayImage(img, imageview, options);
                        } else {
                            String img = companyList.getJSONObject(postion).getString("OriginalImage");
                            ImageLoader.getInstance().displayImage(img, imageview, options);
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing key stops binding at that point, so the row keeps whatever its text
                // and image views already held.
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
