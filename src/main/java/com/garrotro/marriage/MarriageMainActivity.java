/*
 * Builds a member-browsing home screen with two tabs: one shows a small grid of featured members
 * above a long list, the other shows a separate list. Both are filled from the same members web
 * endpoint. Each adapter starts a background thread in its constructor, parses the reply's
 * "GetList" JSON array and passes it to a Handler on the UI thread, which swaps in the array and
 * redraws. A login flag, read once from default shared preferences, decides in the member, search
 * and user-centre listeners whether to open the target screen or send the user to UserLogin.
 * Images go through the ImageLoader singleton using display options built in initLayout before any
 * adapter is created.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.UserLogin;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both adapters inflate rows with a null parent and the grid adapter never reuses convertView,
 * which is what these lint suppressions cover.
 */
@SuppressLint({ "ViewHolder", "InflateParams" })
public class MarriageMainActivity extends Activity {
    private GridView gridView;
    private ListView listView;
    // Starts as the adapter of the first-tab list; the second tab's handler replaces it on every
    // tap, so after that it no longer matches that list's own adapter.
    private ListViewAdapter listViewAdapter;
    private GridViewAdapter gridViewAdapter;
    // Shared by both adapters' getView; it stays null until initLayout builds it, and initLayout
    // builds it before creating either adapter.
    private DisplayImageOptions options;
    // One connection helper shared by every adapter's download thread; each adapter calls
    // getArray1 with a relative path.
    private HttpConn http = new HttpConn();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marriage);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarriageMainActivity.this.finish();
            }
        });
        // Everything, including the network downloads started by the adapter constructors, happens
        // here once per activity instance.
        this.initLayout();
    }

    // Only defers to the superclass, so the login flag captured in initLayout is not re-read when
    // returning from UserLogin; the listeners keep the old value until the activity is created
    // again.
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Wires both tabs, the login-gated buttons, and the grid and list with their adapters. The
    // local islogin is final, so every listener created here sees the value read at this moment.
    private void initLayout() {
        final SharedPreferences sp;
        final boolean islogin;
        sp = PreferenceManager.getDefaultSharedPreferences(this
                .getApplicationContext());
        // Missing key defaults to false, so a fresh install behaves as logged out.
        islogin = sp.getBoolean("islogin", false);
        // Three loader threads at slightly lowered priority. Only one decoded size per image URI
        // is kept in the memory cache.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().build();
        // Runs on every activity creation; the ImageLoader singleton is process-wide, so the same
        // instance serves both adapters.
        ImageLoader.getInstance().init(config); // 初始化
        // EXACTLY scales images to the target view size. RGB_565 uses 2 bytes per pixel instead of
        // 4, halving bitmap memory. pic1 is shown while loading, for an empty URI and on failure.
        this.options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)
                .showImageOnFail(R.drawable.pic1).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // First tab: highlights its own label in red, greys the other, swaps the underline images
        // and shows the main container while hiding the second tab's list. No data is reloaded
        // here.
        this.findViewById(R.id.shouye).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TextView) MarriageMainActivity.this.findViewById(R.id.shouye))
                        .setTextColor(0xffe4273f);
                ((TextView) MarriageMainActivity.this.findViewById(R.id.tuijian))
                        .setTextColor(0xff666666);
                MarriageMainActivity.this.findViewById(R.id.img1).setVisibility(
                        View.VISIBLE);
                MarriageMainActivity.this.findViewById(R.id.img2).setVisibility(
                        View.INVISIBLE);
                MarriageMainActivity.this.findViewById(R.id.listView1)
                        .setVisibility(View.GONE);
                MarriageMainActivity.this.findViewById(R.id.main).setVisibility(
                        View.VISIBLE);

            }
        });
        // Second tab mirrors the first tab's colours and visibility, then attaches a fresh adapter
        // and click listener to listView1 on every tap.
        this.findViewById(R.id.tuijian).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TextView) MarriageMainActivity.this.findViewById(R.id.shouye))
                        .setTextColor(0xff666666);
                ((TextView) MarriageMainActivity.this.findViewById(R.id.tuijian))
                        .setTextColor(0xffe4273f);
                MarriageMainActivity.this.findViewById(R.id.img1).setVisibility(
                        View.INVISIBLE);
                MarriageMainActivity.this.findViewById(R.id.img2).setVisibility(
                        View.VISIBLE);
                MarriageMainActivity.this.findViewById(R.id.listView1)
                        .setVisibility(View.VISIBLE);
                MarriageMainActivity.this.findViewById(R.id.main).setVisibility(
                        View.GONE);
                final ListView listView1;
                listView1 = (ListView) MarriageMainActivity.this.findViewById(R.id.listView1);
                // Each tap builds a new adapter, which starts another download of the hot list.
                // The field is replaced, and this list's click listener looks up the member id in
                // whatever adapter this field holds at click time.
                MarriageMainActivity.this.listViewAdapter = new ListViewAdapter();
                listView1.setAdapter(MarriageMainActivity.this.listViewAdapter);
                // Unlike the first-tab list, this listener reads the id through the field rather
                // than the parent view, so it depends on the field still holding the adapter just
                // attached.
                listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
                        // Logged-out taps here pass an empty "marriage" extra, while the grid, the
                        // first-tab list and the sex buttons pass "marriage".
                        if (islogin) {
                            final String memloginid = MarriageMainActivity.this.listViewAdapter
                                    .getItem(position).toString();
                            final Intent it = new Intent(
                                    MarriageMainActivity.this
                                            .getApplicationContext(),
                                    MarriageMemDedail.class);
                            it.putExtra("memloginid", memloginid);
                            MarriageMainActivity.this.startActivity(it);
                        } else {
                            final Intent it = new Intent(
                                    MarriageMainActivity.this
                                            .getApplicationContext(),
                                    UserLogin.class);
                            it.putExtra("marriage", "");
                            MarriageMainActivity.this.startActivity(it);
                        }
                    }
                });
            }
        });
        // The zhuce button only gets a listener when logged out; when logged in, linearLayout is
        // hidden instead.
        if (islogin) {
            this.findViewById(R.id.linearLayout).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.zhuce).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            UserLogin.class);
                    it.putExtra("marriage", "");
                    MarriageMainActivity.this.startActivity(it);
                }
            });
        }
        // Logged-in users open MarriageUserCenter with no extras; others go to UserLogin with the
        // empty "marriage" extra.
        this.findViewById(R.id.user).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (islogin) {
                    MarriageMainActivity.this
                            .startActivity(new Intent(
                                    MarriageMainActivity.this
                                            .getApplicationContext(),
                                    MarriageUserCenter.class));
                } else {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            UserLogin.class);
                    it.putExtra("marriage", "");
                    MarriageMainActivity.this.startActivity(it);
                }
            }
        });
        // Opens a search for sex "0" with type "main"; the boy button below is identical except
        // for sex "1".
        this.findViewById(R.id.girl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (islogin) {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            MarriageSearchResult.class);
                    it.putExtra("sex", "0");
                    it.putExtra("type", "main");
                    MarriageMainActivity.this.startActivity(it);
                } else {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            UserLogin.class);
                    it.putExtra("marriage", "marriage");
                    MarriageMainActivity.this.startActivity(it);
                }
            }
        });
        this.findViewById(R.id.boy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (islogin) {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            MarriageSearchResult.class);
                    it.putExtra("sex", "1");
                    it.putExtra("type", "main");
                    MarriageMainActivity.this.startActivity(it);
                } else {
                    final Intent it = new Intent(
                            MarriageMainActivity.this.getApplicationContext(),
                            UserLogin.class);
                    it.putExtra("marriage", "marriage");
                    MarriageMainActivity.this.startActivity(it);
                }
            }
        });
        // The grid adapter's constructor immediately starts its download; until the Handler
        // delivers data, getCount is 0 and the grid is empty.
        this.gridView = (GridView) this.findViewById(R.id.gridview);
        this.gridViewAdapter = new GridViewAdapter();
        this.gridView.setAdapter(this.gridViewAdapter);
        // Position maps through getItem to the member's memloginid string, which becomes the
        // "memloginid" extra for MarriageMemDedail.
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (islogin) {
                    final String memloginid = MarriageMainActivity.this.gridViewAdapter.getItem(position).toString();
                    final Intent it = new Intent(MarriageMainActivity.this.getApplicationContext(), MarriageMemDedail.class);
                    it.putExtra("memloginid", memloginid);
                    MarriageMainActivity.this.startActivity(it);
                } else {
                    final Intent it = new Intent(MarriageMainActivity.this.getApplicationContext(), UserLogin.class);
                    it.putExtra("marriage", "marriage");
                    MarriageMainActivity.this.startActivity(it);
                }

            }
        });
        this.listView = (ListView) this.findViewById(R.id.listView);
        this.listViewAdapter = new ListViewAdapter();
        this.listView.setAdapter(this.listViewAdapter);
        // parent.getItemAtPosition goes to the adapter attached to this ListView, the one created
        // just above, even after the second tab replaces the listViewAdapter field.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int position, final long id) {
                if (islogin) {
                    final String memloginid = parent
                            .getItemAtPosition(position).toString();
                    final Intent it = new Intent(
                            MarriageMainActivity.this
                                    .getApplicationContext(),
                            MarriageMemDedail.class);
                    it.putExtra("memloginid", memloginid);
                    MarriageMainActivity.this.startActivity(it);
                } else {
                    final Intent it = new Intent(
                            MarriageMainActivity.this
                                    .getApplicationContext(),
                            UserLogin.class);
                    it.putExtra("marriage", "marriage");
                    MarriageMainActivity.this.startActivity(it);
                }
            }
        });
    }

    // Feeds the grid with the "red" member list. The array starts empty and is replaced wholesale
    // by the Handler; it is only read and written on the UI thread.
    class GridViewAdapter extends BaseAdapter {
        private JSONArray array = new JSONArray();
        /**
         * Created while the activity builds the adapter on the main thread, so handleMessage runs
         * on the UI thread. Only what == 1 carries an array; on what == 0 the current array and
         * view are left unchanged.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == 1) {
                    GridViewAdapter.this.array = (JSONArray) msg.obj;
                    GridViewAdapter.this.notifyDataSetChanged();
                }
            }
        };

        /**
         * The request is sent as soon as the adapter exists, with no cancellation; the reply
         * arrives later through the Handler.
         */
        public GridViewAdapter() {
            new Thread() {
                @Override
                public void run() {
                    final Message msg = Message.obtain();
                    try {
                        // Asks for type "red" with showcount 4, so the grid expects up to four
                        // entries.
                        final StringBuffer result = MarriageMainActivity.this.http
                                .getArray1("/Api/Mobile/GetHotAndReMemberData.ashx?type=red&showcount=4");
                        final JSONObject obj = new JSONObject(result
                                .toString());
                        // The reply must be a JSON object with a "GetList" array; a missing key or
                        // malformed text raises JSONException, which sets what to 0.
                        msg.obj = obj
                                .getJSONArray("GetList");
                        msg.what = 1;
                    } catch (final JSONException e) {
                        msg.what = 0;
                        e.printStackTrace();
                    }
                    // Sent in both outcomes, so the Handler always receives exactly one message
                    // per constructor call.
                    GridViewAdapter.this.handler.sendMessage(msg);
                }
            }.start();
        }

        @Override
        public int getCount() {
            return this.array.length();
        }

        /**
         * Returns the entry's "memloginid" string, or null if the entry or key cannot be read.
         */
        @Override
        public Object getItem(final int position) {
            Object obj = null;
            try {
                obj = this.array.getJSONObject(position).getString(
                        "memloginid");
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Inflates a new tuijian_item view for every call instead of reusing convertView; with
         * about four cells this stays cheap.
         */
        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final View convertView1 = LayoutInflater.from(
                    MarriageMainActivity.this.getApplicationContext()).inflate(
                    R.layout.tuijian_item, null);
            final TextView name = (TextView) convertView1
                    .findViewById(R.id.username);
            final ImageView img = (ImageView) convertView1
                    .findViewById(R.id.userhead);
            try {
                name.setText(this.array.getJSONObject(position).getString(
                        "name"));

                final String url = this.array.getJSONObject(position)
                        .getString("imagephoto");
                // Relative photo paths get the site address prefixed: "/upload/a.jpg" becomes that
                // address plus "/upload/a.jpg". Anything starting with "http", including "https",
                // is used as is.
                if (!url.startsWith("http")) {
                    ImageLoader
                            .getInstance()
                            .displayImage(
                                    "http://www.marriage-host.example" + url, img,
                                    MarriageMainActivity.this.options);
                } else {
                    ImageLoader.getInstance().displayImage(url, img,
                            MarriageMainActivity.this.options);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return convertView1;
        }
    }

    // Same download-and-Handler pattern as the grid adapter, but for the "hot" list with richer
    // rows; each instance downloads independently.
    class ListViewAdapter extends BaseAdapter {
        private JSONArray array = new JSONArray();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (msg.what == 1) {
                    ListViewAdapter.this.array = (JSONArray) msg.obj;
                    ListViewAdapter.this.notifyDataSetChanged();
                }
            }
        };

        public ListViewAdapter() {
            new Thread() {
                @Override
                public void run() {
                    final Message msg = Message.obtain();
                    try {
                        // showcount 100 caps the hot list at one hundred entries per request.
                        final StringBuffer result = MarriageMainActivity.this.http
                                .getArray1("/Api/Mobile/GetHotAndReMemberData.ashx?type=hot&showcount=100");
                        final JSONObject obj = new JSONObject(result
                                .toString());
                        msg.obj = obj
                                .getJSONArray("GetList");
                        msg.what = 1;
                    } catch (final JSONException e) {
                        msg.what = 0;
                        e.printStackTrace();
                    }
                    ListViewAdapter.this.handler.sendMessage(msg);
                }
            }.start();
        }

        @Override
        public int getCount() {
            return this.array.length();
        }

        /**
         * Same lookup as the grid: memloginid string, or null when the JSON entry cannot be read.
         */
        @Override
        public Object getItem(final int position) {
            Object obj = null;
            try {
                obj = this.array.getJSONObject(position).getString(
                        "memloginid");
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // Recycled rows are reused, so every text field and the image must be rewritten below;
            // otherwise a recycled row would keep another member's data.
            View convertView1 = convertView;
            if (convertView1 == null) {
                convertView1 = LayoutInflater.from(
                        MarriageMainActivity.this.getApplicationContext())
                        .inflate(R.layout.remen_item, null);
            }
            // Age, height and address are decorated in place. An age of "25" shows as "25岁", a
            // height of "170" as "170cm", and the address gets the "现居" prefix. A JSONException on
            // any field stops the remaining fields of that row.
            try {
                ((TextView) convertView1.findViewById(R.id.name))
                        .setText(this.array.getJSONObject(position)
                                .getString("name"));
                ((TextView) convertView1.findViewById(R.id.age))
                        .setText(this.array.getJSONObject(position).getString("age") + "岁");
                ((TextView) convertView1.findViewById(R.id.height))
                        .setText(this.array.getJSONObject(position).getString("height") + "cm");
                ((TextView) convertView1.findViewById(R.id.addres))
                        .setText("现居" + this.array.getJSONObject(position).getString("address"));
                ((TextView) convertView1.findViewById(R.id.mess))
                        .setText(this.array.getJSONObject(position)
                                .getString("memo"));

                final ImageView img = (ImageView) convertView1
                        .findViewById(R.id.userhead);
                // Same relative-versus-absolute photo rule as the grid. ImageLoader rebinds the
                // recycled ImageView to the new URI, so an earlier row's image does not stay on
                // it.
                final String url = this.array.getJSONObject(position)
                        .getString("imagephoto");
                if (!url.startsWith("http")) {
                    ImageLoader
                            .getInstance()
                            .displayImage(
                                    "http://www.marriage-host.example" + url, img,
                                    MarriageMainActivity.this.options);
                } else {
                    ImageLoader.getInstance().displayImage(url, img,
                            MarriageMainActivity.this.options);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return convertView1;
        }
    }
}
