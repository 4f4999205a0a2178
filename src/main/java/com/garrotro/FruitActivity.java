/*
 * Shows a row of category tabs above a swipeable pager, with one page for each category under a
 * parent category id. onCreate starts a worker thread that fetches the category list over HTTP and
 * posts message 1 to a main-thread Handler. The Handler fills parallel title and code lists, sets
 * up the tab strip and then builds the pages through initFragment. Tab clicks and page swipes each
 * move the other, so the highlighted tab and the visible page stay in step. Search and scan
 * buttons open other activities, and fatherId lets subclasses choose the parent category.
 */
package com.garrotro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrotro.adapter.HorizontalListViewAdapter;
import com.garrotro.fragment.ItemFragment;
import com.garrotro.util.HorizontalListView;
import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FruitActivity extends FragmentActivity {

    /**
     * Bundle key under which each ItemFragment receives its category code, not a numeric position.
     */
    public static final String FLAG = "position";

    private HorizontalListView hListView;
    private HorizontalListViewAdapter hListViewAdapter;
    private ViewPager viewpager;
    /**
     * Rebuilt by initFragment; entry i is the page for tab i.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Created on the first message; entry i pairs with category_code[i].
     */
    private List<String> titleList;
    private HttpConn conn = new HttpConn();
    private ImageView img_search;
    private ImageView img_erwei;
    private FrameLayout layout_search;
    private EditText edit_search;

    /**
     * Written by the worker thread before it posts message 1, so it is already set when the
     * handler reads it.
     */
    private JSONArray jsonArr;
    /**
     * Sized to the fetched array, so its length matches the number of titles added in the same
     * loop.
     */
    private String[] category_code;
    private static final int SCANNIN_GREQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fruitactivity);
        // The fetch starts before initView, but its result is handled on the main thread only
        // after onCreate returns, so the views are assigned by then.
        getTitleData();
        initView();
    }

    // 初始化Fragment
    private void initFragment() {

        // Clearing first keeps a repeat call from appending a second set of pages.
        fragments.clear();
        // Indexing category_code by this count holds only while both lists are filled by the same
        // loop and titleList starts empty.
        int count = titleList.size();

        for (int i = 0; i < count; i++) {

            Bundle data = new Bundle();
            data.putString(FLAG, category_code[i]);
            // Each page gets its own fragment, built with the application context rather than the
            // activity.
            ItemFragment fragment = new ItemFragment(getApplicationContext());
            fragment.setArguments(data);
            fragments.add(fragment);

        }

        FragmentAdpater mAdapetr = new FragmentAdpater(
                getSupportFragmentManager(), fragments);

        // With 6 categories the limit is 6, so every page stays created once loaded and switching
        // tabs does not rebuild fragments.
        viewpager.setOffscreenPageLimit(count);
        viewpager.setAdapter(mAdapetr);
        // A swipe updates the tab strip highlight, mirroring the tab-click listener set in the
        // handler.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                hListViewAdapter.setSelectIndex(arg0);
                hListViewAdapter.notifyDataSetChanged();
                viewpager.setCurrentItem(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    private void initView(){

        hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
        viewpager = (ViewPager)findViewById(R.id.fruit_viewpager);
        img_search = (ImageView)findViewById(R.id.img_search);
        img_erwei = (ImageView)findViewById(R.id.img_erwei);
        layout_search = (FrameLayout)findViewById(R.id.id_fram_search);
        // The search frame takes two thirds of the screen width, e.g. 1080 px wide gives 720 px.
        layout_search.getLayoutParams().width = getScreenWidth(this) * 2 / 3;

        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FruitActivity.this, NongShangSearchActivity.class));
            }
        });

        img_erwei.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // 打开扫描界面扫描条形码或二维码
                Intent openCameraIntent = new Intent(getApplicationContext(),
                        MipcaActivityCapture.class);
                // CLEAR_TOP finishes any activities above an existing scanner instance in the task
                // instead of stacking a new one.
                openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(openCameraIntent, SCANNIN_GREQUEST_CODE);

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
    }


    /**
     * Created during construction on the main thread, so messages from the worker are handled on
     * the UI thread, where views may be touched.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Message 1 means jsonArr holds the fetched categories; other message codes fall
                // through with no action.
                case 1:
                    if(titleList==null)
                        titleList= new ArrayList<String>();
                    category_code = new String[jsonArr.length()];
                    for(int i=0;i<jsonArr.length();i++)
                    {
                        JSONObject obj=null;
                        try {
                            obj = jsonArr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns an empty string when a key is missing, so a category
                        // without code or name still gets a tab.
                        String id = obj.optString("id");
                        category_code[i] = obj.optString("code");
                        titleList.add(obj.optString("name"));
                    }

                    hListViewAdapter = new HorizontalListViewAdapter(getApplicationContext(), titleList);
                    hListView.setAdapter(hListViewAdapter);
                    // Highlights the first tab to match the pager, which is set to page 0 below.
                    hListViewAdapter.setSelectIndex(0);
                    hListViewAdapter.notifyDataSetChanged();

                    hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            hListViewAdapter.setSelectIndex(position);
                            hListViewAdapter.notifyDataSetChanged();
                            viewpager.setCurrentItem(position);
                        }

                    });

                    // Pages are built only after titles and codes are filled, since initFragment
                    // sizes everything from them.
                    initFragment();
                    viewpager.setCurrentItem(0);

                    break;
            }
            super.handleMessage(msg);
        }

    };

    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        return screenWidth;
    }

    // 获取标题数据
    private void getTitleData() {
        // The HTTP request runs off the main thread; results reach the UI only through the
        // handler.
        new Thread()
        {
            public void run()
            {

                StringBuffer list =null;

                try {
                    // Only the fatherid value differs between this activity, GardenActivity and
                    // GrainActivity (and the subclasses that override fatherId).
                    list = conn.getArray1("/Api/Mobile/Agriculture/AgricultureClass.ashx?type=getclass&fatherid=" + fatherId() + "&showcount=30");
                    // On a null or empty response no message is sent, so the tabs and pager stay
                    // empty.
                    if(list!=null && !TextUtils.isEmpty(list))
                    {
                        JSONObject js = new JSONObject(list.toString());
                        // Throws when the key is absent or not an array; the catch below then logs
                        // it and nothing is posted.
                        jsonArr = js.getJSONArray("GetAgricultureClass");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }.start();

    }

    /**
     * The parent category whose classes become the tabs; Breed, Aquqtic and Vegetables pages
     * override it.
     */
    protected String fatherId() {
        return "933";
    }

    /**
     * Keeps the caller's list reference, so the page count is whatever that list holds when asked.
     */
    static class FragmentAdpater extends FragmentPagerAdapter {
        private List<Fragment> mList;

        public FragmentAdpater(FragmentManager fm, List<Fragment> list) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

    }
}
