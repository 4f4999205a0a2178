/*
 * Lists the entries of one trade type, taken from the "type" argument, in a pull-to-refresh list.
 * onCreateView starts a request on a worker thread. That thread parses the "GetAgricultureData"
 * array and sends message 1, and the handler then appends DataItem rows, rebuilds the info_id
 * array and creates the adapter and click listener once. onPullUpToRefresh either requests again
 * with a count raised by 10, or shows a toast after a reply had fewer than 10 entries. A tapped
 * row opens ShangJiaDetailed with that row's id.
 */
package com.garrotro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.DataItem;
import com.garrotro.R;
import com.garrotro.ShangJiaDetailed;
import com.garrotro.adapter.CustomAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;
import com.garrotro.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindDataFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private Context mContext;
    private int mType;

    public KindDataFragment() {
    }

    /**
     * Besides keeping the fields, this puts the type into the arguments, so an instance made with
     * the empty constructor can read it back in onAttach.
     */
    public KindDataFragment(Context context, int type) {
        mContext = context;
        mType = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    private PullToRefreshListView mListView;
    private CustomAdapter<DataItem> mAdapter;
    private List<DataItem> mList;

    private HttpConn conn = new HttpConn();
    private JSONArray jsonArr;

    private View view;
    private ProgressBar pBar;
    private Activity activity;
    private TextView tv_nodata;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Without a constructor-supplied context, both the context and the type are taken from the
        // activity and the "type" argument.
        if (mContext == null) {
            mContext = activity;
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout parameters from the XML
        // are not applied here.
        view = inflater.inflate(R.layout.addressdatafragment, null);
        mListView = (PullToRefreshListView) view.findViewById(R.id.id_address_listview);

        pBar = (ProgressBar) view.findViewById(R.id.id_supply_progressBar);
        tv_nodata = (TextView) view.findViewById(R.id.id_supply_nodata);

        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Each call to onCreateView issues a new request for 30 entries.
        getDataSortAddress(30, mType);
        return view;
    }

    private void getDataSortAddress(final int count, final int type) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // CategoryCode is empty, so only the count and the trade type narrow the
                    // query.
                    StringBuffer result = conn.getArray1
                            ("/Api/Mobile/Agriculture/GetAgriculture.ashx?type=getdata&AddressCode=&CategoryCode="
                                    + "" + "&showcount=" + count + "&TradeType=" + type + "&Title=");

                    JSONObject js = new JSONObject(result.toString());
                    // A reply that cannot be parsed, or that lacks the key, goes through the catch
                    // and is shown as an empty result.
                    jsonArr = js.getJSONArray("GetAgricultureData");

                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonArr = new JSONArray();
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 更新UI
                    pBar.setVisibility(View.GONE);

                    if (mList == null) {
                        mList = new ArrayList<DataItem>();
                    }
                    if (jsonArr.length() == 0) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    // A reply with fewer than 10 entries counts as the last page. For example, 7
                    // entries set isHasData to false, and a later pull-up shows the toast instead
                    // of requesting.
                    if (jsonArr.length() < 10) {
                        isHasData = false;
                    }

                    // The array is reallocated to the reply's length on every delivery, and slot i
                    // holds the id of array entry i.
                    info_id = new String[jsonArr.length()];
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = jsonArr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String imageUrl = obj.optString("image");
                        String title = obj.optString("title");
                        String rTime = obj.optString("releasetime");
                        String vTime = obj.optString("validtime");
                        String address = obj.optString("addressvalue");
                        info_id[i] = obj.optString("id");
                        mList.add(new DataItem(imageUrl, title, rTime, vTime, address));
                    }

                    // Only the first delivery creates the adapter and the listener. Later
                    // deliveries just notify the adapter about the grown mList.
                    if (mAdapter == null) {
                        mAdapter = new CustomAdapter<DataItem>(mContext, mList, R.layout.supply_listview_item) {
                            @Override
                            public void convert(ViewHolder holder, DataItem t) {
                                // The image loads asynchronously with the shared
                                // MyApplication.options.
                                ImageLoader.getInstance().displayImage(t.imageUrl,
                                        (ImageView) holder.getView(R.id.id_area_img), MyApplication.options);
                                // The release and valid times get fixed label prefixes. The
                                // address is shown as received.
                                holder.setText(R.id.id_tv_area_title, t.title)
                                        .setText(R.id.id_tv_area_release_time, "发布时间:" + t.releaseTime)
                                        .setText(R.id.id_tv_area_validtime, "有效时间:" + t.validTime)
                                        .setText(R.id.id_tv_area_address, t.address);
                            }
                        };
                        mListView.setAdapter(mAdapter);

                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(activity, ShangJiaDetailed.class);
                                // One is subtracted from the click position, so position 1 reads
                                // info_id[0].
                                intent.putExtra("id", info_id[position - 1]);
                                startActivity(intent);
                            }
                        });
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };
    protected String[] info_id;
    protected boolean isHasData = true;
    /**
     * Starts at 0 and grows by 10 on each pull-up that still expects data.
     */
    private int count;

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (isHasData) {
            // The new count is sent as showcount. The first pull-up asks for 10 entries, the next
            // for 20, and each reply is appended to mList.
            count += 10;
            getDataSortAddress(count, mType);
        } else {
            // Posting to the handler runs the toast and onRefreshComplete on the handler's thread.
            // onRefreshComplete resets the list's refresh indicator.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "暂无更多数据", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                }
            });
        }
    }
}
