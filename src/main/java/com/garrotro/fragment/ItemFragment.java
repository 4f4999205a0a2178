/*
 * Shows the entries of one category, whose code comes from the "position" argument, as a grid of
 * tiles. onCreate starts a worker-thread request for up to 30 entries. The handler then turns the
 * returned JSON array into ItemInfo rows, records their ids under the category code and builds the
 * adapter, or refreshes it if it already exists. handleMessage uses the progress bar, the no-data
 * text and the grid found in onCreateView, so message 1 has to be handled after the view exists. A
 * tapped tile opens ShangJiaDetailed with that tile's id.
 */
package com.garrotro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.ItemInfo;
import com.garrotro.R;
import com.garrotro.ShangJiaDetailed;
import com.garrotro.adapter.CustomAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;
import com.garrotro.util.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFragment extends Fragment {

    /**
     * Rows given to the adapter. Each handled response appends to this list and never clears it.
     */
    private ArrayList<ItemInfo> mData = new ArrayList<ItemInfo>();

    private PullToRefreshGridView mGridView;

    private CustomAdapter<ItemInfo> mAdapter;

    private JSONArray jsonArr;

    private HttpConn conn = new HttpConn();

    private ProgressBar pBar;
    /**
     * Maps a category code to the ids of its rows in array order, so a grid position indexes
     * straight into the id list. For example, tapping the third tile reads element 2.
     */
    private Map<String, List<String>> id_map;
    private Activity activity;
    /**
     * Read from the "position" argument in onCreate. It is used both as the CategoryCode query
     * value and as the key into id_map.
     */
    private String category_code;

    private TextView tv_nodata;

    /**
     * Comes from the second constructor, or from onAttach when that left it null. It is the
     * context for the detail Intent.
     */
    private Context mContext;

    public ItemFragment() {
    }

    public ItemFragment(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be set, holding a "position" string, before the fragment is
        // created.
        category_code = getArguments().getString("position");

        // 30 is the showcount sent to the server, the largest number of entries asked for.
        getData(category_code, 30);
    }

    /**
     * jsonArr is written on this worker thread and read only after message 1 reaches the main
     * thread. A null or empty response sends no message, so the progress bar stays visible. A
     * JSONException is shown as an empty result.
     */
    private void getData(final String code, final int count) {

        new Thread() {
            @Override
            public void run() {
                try {
                    // The category code and count are appended as query values. AddressCode and
                    // Title are left empty and TradeType is -1.
                    StringBuffer result = conn.getArray1
                            ("/Api/Mobile/Agriculture/GetAgriculture.ashx?type=getdata&AddressCode=&CategoryCode="
                                    + code + "&showcount=" + count + "&TradeType=-1&Title=");
                    if (result != null && !TextUtils.isEmpty(result)) {
                        JSONObject js = new JSONObject(result.toString());
                        // A reply without the "GetAgricultureData" key throws JSONException, which
                        // the catch below turns into an empty array.
                        jsonArr = js.getJSONArray("GetAgricultureData");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonArr = new JSONArray();
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();

    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so handleMessage runs
     * there rather than on the request thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 更新UI
                    pBar.setVisibility(View.GONE);

                    if (mData == null) {
                        mData = new ArrayList<ItemInfo>();
                    }

                    // An empty array shows the no-data text and any other length hides it.
                    if (jsonArr.length() == 0) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        tv_nodata.setVisibility(View.GONE);
                    }
                    if (id_map == null) {
                        id_map = new HashMap<>();
                    }
                    // A fresh list is built on each delivery and replaces the category's entry in
                    // id_map below.
                    List<String> id_list = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = jsonArr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry adds neither an id nor a row, so the new ids and
                            // the new rows stay the same length.
                            continue;
                        }
                        // optString returns an empty string for a missing key, so a row is still
                        // built from a partial entry.
                        String imageUrl = obj.optString("image");
                        String title = obj.optString("title");
                        String vTime = obj.optString("validtime");
                        String type = obj.optString("tradetype");
                        id_list.add(obj.optString("id"));
                        mData.add(new ItemInfo(imageUrl, title, vTime, type));
                    }
                    id_map.put(category_code, id_list);

                    // Only the first delivery creates the adapter and the click listener. Later
                    // deliveries just notify the existing adapter.
                    if (mAdapter == null) {
                        mAdapter = new CustomAdapter<ItemInfo>(activity, mData, R.layout.gridview_item) {
                            @Override
                            public void convert(ViewHolder holder, ItemInfo t) {
                                // The image loads asynchronously into the tile's ImageView with
                                // the app-wide defaultOptions.
                                ImageLoader.getInstance().displayImage(t.imageUrl,
                                        (ImageView) holder.getView(R.id.id_img), MyApplication.defaultOptions);

                                holder.setText(R.id.id_title, t.title).setText(R.id.id_time, "过期时间:"
                                        + t.validTime).setText(R.id.id_type, t.type);
                            }
                        };
                        mGridView.setAdapter(mAdapter);

                        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(mContext, ShangJiaDetailed.class);
                                // The grid position indexes the id list stored for this fragment's
                                // category. Position 0 gives the first id of the latest delivery.
                                intent.putExtra("id", id_map.get(category_code).get(position));
                                startActivity(intent);
                            }
                        });
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept as the adapter's context. It also fills mContext when no context
        // was passed to the constructor.
        this.activity = activity;
        if (mContext == null) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View convertView = inflater.inflate(R.layout.fragment_item, container, false);

        mGridView = (PullToRefreshGridView) convertView.findViewById(R.id.id_gridview);
        pBar = (ProgressBar) convertView.findViewById(R.id.id_item_progressBar);
        tv_nodata = (TextView) convertView.findViewById(R.id.id_tv_nodata);

        mGridView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
        // This second setMode replaces MANUAL_REFRESH_ONLY, so pulling is disabled for the grid.
        mGridView.setMode(PullToRefreshBase.Mode.DISABLED);

        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
