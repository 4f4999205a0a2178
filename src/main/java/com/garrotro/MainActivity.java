/*
 * Builds the shop's home screen: a pull-to-refresh page with a banner carousel, three grids of
 * server-configured promo images, a paged goods grid and a bottom tab bar, plus an app self-update
 * check. Background threads fetch JSON or XML through the shared HttpConn and hand results to the
 * main-thread handler by message code (0 cart badge, 7 version check, 8 and 9 download progress
 * and finish, 21 to 23 promo sections). The handler then fills views and stores data in fields
 * that the click listeners read later. Lifecycle callbacks cancel the carousel timer, pending
 * image loads and queued handler messages, and onRestart starts them again.
 */
package com.garrotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.example.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.adapter.TuijianAdapter;
import com.garrotro.bean.GoodsAccseeStatisticsNews;
import com.garrotro.bean.GoodsData;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyViewPager;
import com.garrotro.util.NoScrollGridView;
import com.garrotro.util.PullToRefreshView;
import com.garrotro.util.ViewPagerUtil;
import com.garrotro.util.imgloader.ImageDownLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 首页
 */
public class MainActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {

    /**
     * Container whose pull-down and pull-up gestures call onHeaderRefresh and onFooterRefresh on
     * this activity. GatDataTask signals the end of a footer load on it.
     */
    private PullToRefreshView mPullToRefreshView;
    /**
     * One HTTP helper shared by every background thread here. Its getArray results are turned into
     * strings and parsed, and an empty string is treated as a failed request.
     */
    private HttpConn httpget = new HttpConn();
    /**
     * Refreshed only by handler codes 1 and 2. A GridViewAdapter sends its own type as the message
     * code once its data has loaded.
     */
    private GridViewAdapter xinpinAdapter, remaiAdapter;
    /**
     * Rebuilt over the shared list each time a page of goods arrives, so it always shows
     * everything loaded so far.
     */
    private TuijianAdapter adapter;
    /**
     * Goods grid fed by GatDataTask. Its item clicks read product guids from the list by position.
     */
    NoScrollGridView tuijianGridView;
    /**
     * Accumulates every page of goods. Header refresh clears it, and each finished GatDataTask
     * appends to it. Grid clicks index into it, so it must stay in step with the adapter built
     * over it.
     */
    private List<GoodsData> all = new ArrayList<GoodsData>();

    /**
     * Installed versionCode. It is read on a background thread and compared with the server value
     * when message 7 arrives.
     */
    private int verCode;
    /**
     * Version number parsed from the server's XML. It stays 0 when the XML has no versionCode tag,
     * so no update is offered.
     */
    private int newCode;

    /**
     * Download streams kept as fields rather than locals so the progress dialog's cancel button
     * can close them from the main thread and break the running read loop.
     */
    private InputStream is;
    private FileOutputStream fos;
    /**
     * Total bytes reported by the connection, used as the denominator for the progress percentage.
     */
    private int fileSize;
    /**
     * Running count of downloaded bytes, incremented by each chunk the download loop reads.
     */
    private int sumSize;
    /**
     * Created fresh each time the user accepts an update. It is dismissed in onDestroy so the
     * dialog window does not outlive the activity.
     */
    private ProgressDialog pBar;
    /**
     * No-network dialog built by getNetwork. Its buttons reach it through this field to dismiss
     * it.
     */
    private Dialog dialog;
    /**
     * Bitmap loader used by GridViewAdapter rows. Its queued work is cancelled on restart, stop
     * and destroy.
     */
    private ImageDownLoader mImageDownLoader;
    /**
     * Display settings for the promo images. They are built in initLayout, which must run before
     * handler codes 21 to 23 call displayImage with them.
     */
    private DisplayImageOptions options;

    /**
     * Static reference set in onCreate to the most recently created instance of this screen.
     */
    static MainActivity instance;
    String jingpin;

    /**
     * Each of these three arrays is filled by its own getImage thread from the response's
     * "ImageList". It is null until that response has been parsed, so a click before then ends in
     * the listener's catch-all without navigating.
     */
    JSONArray teSeShiChangArray;
    JSONArray zhuTiChangArray;
    JSONArray tujianPingPaiArray;
    /**
     * Seven slots that map in order to entries 0 through 6 of tujianPingPaiArray, both for the
     * image shown and for the "Url" opened on click.
     */
    ImageView tuijianImg1;
    ImageView tuijianImg2;
    ImageView tuijianImg3;
    ImageView tuijianImg4;
    ImageView tuijianImg5;
    ImageView tuijianImg6;
    ImageView tuijianImg7;
    /**
     * Three slots that map to entries 0 through 2 of teSeShiChangArray.
     */
    ImageView teSeImg1;
    ImageView teSeImg2;
    ImageView teSeImg3;
    /**
     * Ten slots that map to entries 0 through 9 of zhuTiChangArray.
     */
    ImageView zhutiImg1;
    ImageView zhutiImg2;
    ImageView zhutiImg3;
    ImageView zhutiImg4;
    ImageView zhutiImg5;
    ImageView zhutiImg6;
    ImageView zhutiImg7;
    ImageView zhutiImg8;
    ImageView zhutiImg9;
    ImageView zhutiImg10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to come first, because every later step looks up views in this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loads the push helper's cached log text before the push service is started.
        Utils.logStringCache = Utils.getLogText(getApplicationContext());
        // Push: 以apikey的方式登录，apikey存放于manifest文件中
        PushManager.startWork(getApplicationContext(), 0,
                Utils.getMetaValue(MainActivity.this, "api_key"));
        PushManager.enableLbs(getApplicationContext());
        // Published before any background work starts, so the static reference points at this
        // instance while its threads run.
        instance = this;
        initerweima();
        // Creates the row bitmap loader, or cancels the queued work of one that already exists.
        if (mImageDownLoader != null) {
            mImageDownLoader.cancelTask();
        } else {
            mImageDownLoader = new ImageDownLoader(this);
        }
        // Runs before initLayout, but its retry button only uses mPullToRefreshView when tapped,
        // and by then initLayout has assigned it.
        getNetwork();
        // Must precede getImage: it initialises ImageLoader and builds the options that handler
        // codes 21 to 23 use.
        initLayout();
        update();
        addViewPager();
        // The three fetch threads start before getView binds the image slots. This still works
        // because the handler runs on the main thread, whose queue is not processed until onCreate
        // returns and the slots are assigned.
        getImage();
        getView();
        // Loads the first page of goods (page starts at 1) into the grid.
        new GatDataTask().execute();
    }

    /**
     * Looks up all twenty promo slots and attaches one shared listener per section. Each listener
     * later works out which slot was tapped from the view id.
     */
    private void getView() {
        tuijianImg1 = (ImageView) findViewById(R.id.tuijianImg1);
        tuijianImg2 = (ImageView) findViewById(R.id.tuijianImg2);
        tuijianImg3 = (ImageView) findViewById(R.id.tuijianImg3);
        tuijianImg4 = (ImageView) findViewById(R.id.tuijianImg4);
        tuijianImg5 = (ImageView) findViewById(R.id.tuijianImg5);
        tuijianImg6 = (ImageView) findViewById(R.id.tuijianImg6);
        tuijianImg7 = (ImageView) findViewById(R.id.tuijianImg7);
        tuijianImg1.setOnClickListener(myTuiJian);
        tuijianImg2.setOnClickListener(myTuiJian);
        tuijianImg3.setOnClickListener(myTuiJian);
        tuijianImg4.setOnClickListener(myTuiJian);
        tuijianImg5.setOnClickListener(myTuiJian);
        tuijianImg6.setOnClickListener(myTuiJian);
        tuijianImg7.setOnClickListener(myTuiJian);

        teSeImg1 = (ImageView) findViewById(R.id.teseImg1);
        teSeImg2 = (ImageView) findViewById(R.id.teseImg2);
        teSeImg3 = (ImageView) findViewById(R.id.teseImg3);
        teSeImg1.setOnClickListener(myTeSe);
        teSeImg2.setOnClickListener(myTeSe);
        teSeImg3.setOnClickListener(myTeSe);

        zhutiImg1 = (ImageView) findViewById(R.id.zhutiImg1);
        zhutiImg2 = (ImageView) findViewById(R.id.zhutiImg2);
        zhutiImg3 = (ImageView) findViewById(R.id.zhutiImg3);
        zhutiImg4 = (ImageView) findViewById(R.id.zhutiImg4);
        zhutiImg5 = (ImageView) findViewById(R.id.zhutiImg5);
        zhutiImg6 = (ImageView) findViewById(R.id.zhutiImg6);
        zhutiImg7 = (ImageView) findViewById(R.id.zhutiImg7);
        zhutiImg8 = (ImageView) findViewById(R.id.zhutiImg8);
        zhutiImg9 = (ImageView) findViewById(R.id.zhutiImg9);
        zhutiImg10 = (ImageView) findViewById(R.id.zhutiImg10);
        zhutiImg1.setOnClickListener(myZhuTi);
        zhutiImg2.setOnClickListener(myZhuTi);
        zhutiImg3.setOnClickListener(myZhuTi);
        zhutiImg4.setOnClickListener(myZhuTi);
        zhutiImg5.setOnClickListener(myZhuTi);
        zhutiImg6.setOnClickListener(myZhuTi);
        zhutiImg7.setOnClickListener(myZhuTi);
        zhutiImg8.setOnClickListener(myZhuTi);
        zhutiImg9.setOnClickListener(myZhuTi);
        zhutiImg10.setOnClickListener(myZhuTi);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the cart badge whenever the screen becomes visible, including after returning
        // from the cart or login screens.
        getCartNum();
    }

    /**
     * Mirrors the cleanup in onStop, then restarts the carousel and refetches the promo images.
     * This is needed because onStop discarded every queued handler message, including any image
     * results that had not been handled yet.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mImageDownLoader != null) {
            mImageDownLoader.cancelTask();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The carousel timer is cancelled and cleared before init is called again, so two timers
        // never advance the pager at once.
        if (myViewPager != null && myViewPager.getTimer() != null) {
            myViewPager.getTimer().cancel();
            myViewPager.setTimer(null);
        }
        if (myViewPager == null) {
            addViewPager();
        } else {
            myViewPager.init();
        }
        getImage();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the progress dialog's window is removed while the
        // activity window still exists.
        if (pBar != null) {
            pBar.dismiss();
        }
        super.onDestroy();
        if (mImageDownLoader != null) {
            mImageDownLoader.cancelTask();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (myViewPager != null && myViewPager.getTimer() != null) {
            myViewPager.getTimer().cancel();
            myViewPager.setTimer(null);
        }
    }

    @Override
    protected void onStop() {
        // Stops image work, drops every queued handler message and cancels the carousel timer, so
        // nothing updates views while the screen is hidden.
        super.onStop();
        if (mImageDownLoader != null) {
            mImageDownLoader.cancelTask();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (myViewPager != null && myViewPager.getTimer() != null) {
            myViewPager.getTimer().cancel();
            myViewPager.setTimer(null);
        }
    }

    /**
     * Handles three cases: a connected network does nothing, an active but unconnected network
     * shows a short toast, and no active network at all opens a modal dialog offering a retry or
     * the system settings.
     */
    private void getNetwork() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) // 如果有网络
        {
            if (!mNetworkInfo.isConnected()) // 如果有网络，但是是未连接的状态
            {
                Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            dialog = new Dialog(this, R.style.dialog);
            dialog.setContentView(R.layout.dialog_internet);
            dialog.getWindow().setGravity(Gravity.CENTER);
            Button ok = (Button) dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    MainActivity.this.dialog.dismiss();
                    // Retrying runs the full header refresh, which calls getNetwork again, so the
                    // dialog reappears if there is still no network.
                    onHeaderRefresh(mPullToRefreshView);
                }
            });
            Button no = (Button) dialog.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    MainActivity.this.dialog.dismiss();
                    // Sends the user to the system settings screen to turn on a connection.
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    /**
     * Makes the scan area open the code-scanner screen and wait for a result tagged with
     * SCANNIN_GREQUEST_CODE.
     */
    private void initerweima() {
        LinearLayout erwei = (LinearLayout) findViewById(R.id.erwei);
        erwei.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(),
                        MipcaActivityCapture.class);
                // CLEAR_TOP removes any activities above an existing scanner instance, so repeated
                // taps do not stack scanners.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
            }
        });
    }

    /**
     * Wires the pull-to-refresh callbacks, grid clicks and bottom-bar navigation, and configures
     * the shared ImageLoader. It must run before any promo image is displayed.
     */
    public void initLayout() {
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        tuijianGridView = (NoScrollGridView) findViewById(R.id.gv_shangpin);
        tuijianGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = new Intent(getApplicationContext(),
                        ProductDetails.class);
                // The click position indexes straight into the shared list, which the current
                // adapter was built over.
                intent.putExtra("guid", all.get(arg2).getGuid());
                startActivity(intent);
            }
        });

        findViewById(R.id.tuijianmore).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent it = new Intent(getApplicationContext(),
                        PinPaiListActivity.class);
                // Opens the brand list in mode "0" under the recommended-brands title.
                it.putExtra("type", "0");
                it.putExtra("title", "推荐品牌");
                startActivity(it);
            }
        });

        // Highlights the home tab in the bottom bar, since this screen is the home tab.
        findViewById(R.id.zhuyeRl).setBackgroundResource(
                R.drawable.gongjulan_on);
        findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.shouye_on);
        ((TextView) findViewById(R.id.zhuyeTv)).setTextColor(getResources()
                .getColor(R.color.lightred2));

        findViewById(R.id.fenlei).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(),
                        FenLeiActivity.class));
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        findViewById(R.id.rl_chaoshi).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Sets the shared static HttpConn.mess to "main" before opening another tab, as
                // the cart, profile and search launches also do.
                HttpConn.mess = "main";
                startActivity(new Intent(getApplicationContext(),
                        ChaoShiActivity.class));
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });
        findViewById(R.id.faxianRl).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                HttpConn.mess = "main";
                startActivity(new Intent(getApplicationContext(), FaXian.class));
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });

        findViewById(R.id.cartRl).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cart and profile are both gated on the stored "islogin" flag, which defaults to
                // false when it has never been written.
                boolean islogin = PreferenceManager
                        .getDefaultSharedPreferences(
                                getApplicationContext()).getBoolean(
                                "islogin", false);
                if (islogin) {
                    Intent intent = new Intent(MainActivity.this, CartActivity2.class);
                    HttpConn.mess = "main";
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                } else {
                    Intent intent = new Intent(
                            getApplicationContext(),
                            UserLogin.class);
                    // The extra carries an empty value. Only the key ("cart" here, "mall" for the
                    // profile tab) differs between the two login launches.
                    intent.putExtra("cart", "");
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.wodeRl).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean islogin = PreferenceManager
                        .getDefaultSharedPreferences(
                                getApplicationContext()).getBoolean(
                                "islogin", false);
                if (islogin) {
                    Intent intent = new Intent(MainActivity.this,
                            UserInfoCenter.class);
                    HttpConn.mess = "main";
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                } else {
                    Intent intent = new Intent(
                            getApplicationContext(),
                            UserLogin.class);
                    intent.putExtra("mall", "");
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.shouye_search).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(),
                        SearchActivity.class);
                HttpConn.mess = "main";
                startActivity(intent);
            }
        });

        // Three loader threads run at below-normal priority, and the memory cache keeps only one
        // decoded size per image URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().build();
        ImageLoader.getInstance().init(config);
        // EXACTLY scaling with RGB_565 uses 2 bytes per pixel instead of 4. For example, a 400 by
        // 400 banner takes 320,000 bytes rather than 640,000. pic1 is shown while loading, for an
        // empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.drawable.pic1)
                .showImageForEmptyUri(R.drawable.pic1)
                .showImageOnFail(R.drawable.pic1).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Request code passed with the scanner launch so its result can be told apart from other
     * results.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Carousel view and the container for its page-indicator dots, both handed to ViewPagerUtil.
     */
    private MyViewPager viewPager;
    private ViewGroup point_group;

    /**
     * Gives the carousel focus and builds the ViewPagerUtil that loads banners from the fixed
     * relative path into the pager and dot group.
     */
    public void addViewPager() {
        viewPager = (MyViewPager) findViewById(R.id.viewPager1);
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
        viewPager.requestFocusFromTouch();
        point_group = (ViewGroup) findViewById(R.id.point_group);
        // Relative API path. The helper adds the host to it.
        String path = "/api/mobile/wapImg.ashx?waptype=0&shoptype=111";
        myViewPager = new ViewPagerUtil(this, path, viewPager, point_group);
    }

    /**
     * Carousel helper. Its timer is cancelled and set to null in onRestart, onStop and onDestroy,
     * and it is re-initialised on restart and on header refresh.
     */
    ViewPagerUtil myViewPager;

    /**
     * Fetches the server's version XML off the main thread. An empty response ends the check
     * silently. Otherwise both version numbers are stored and message 7 asks the main thread to
     * compare them.
     */
    public void update() {
        new Thread() {
            @Override
            public void run() {
                StringBuffer result = httpget.getArray("/update/versionCode.xml");
                Log.i("fly", result.toString());
                if (result.toString().equals("")) {
                    return;
                }
                // Both fields are written before sendMessage, so the handler reads the values
                // stored here when it handles message 7.
                newCode = parser(result.toString());
                verCode = getVersion();
                Message msg = new Message();
                msg.what = 7;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Steps through pull-parser events until the first versionCode start tag and returns its text
     * as an int. For example, <versionCode>12</versionCode> yields 12. Reaching the end of the
     * document without that tag, or a parse or IO error, returns 0. Because 0 is never greater
     * than a valid installed code, no update is offered in those cases.
     */
    public int parser(String content) {
        int result = 0;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            StringReader in = new StringReader(content);
            parser.setInput(in);
            result = parser.getEventType();
            while (result != XmlPullParser.END_DOCUMENT) {
                switch (result) {
                    case XmlPullParser.START_TAG:
                        if ("versionCode".equals(parser.getName())) {
                            return Integer.parseInt(parser.nextText().toString());
                        }
                        break;
                }
                // Only start tags are inspected. Every other event, such as text or end tags, just
                // advances the parser.
                result = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Asks whether to update. Accepting builds a horizontal progress dialog with a cancel button
     * and starts the download. Declining only closes the prompt.
     */
    private void doNewVersionUpdate() {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新")
                .setMessage("发现有新版本").setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { // 更新
                        pBar = new ProgressDialog(MainActivity.this);
                        pBar.setTitle("正在下载...");
                        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pBar.setButton("取消", new DialogInterface.OnClickListener() {
                            // Closing the streams from here makes the download thread's pending
                            // read or write throw IOException. That ends its loop, and the partial
                            // file is deleted.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    if (fos != null) fos.close();
                                    if (is != null) is.close();
                                    File file = new File(Environment.getExternalStorageDirectory(), "MallApp.apk");
                                    file.delete();
                                    dialog.dismiss();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The package is fetched from the update path on the configured host and
                        // saved to external storage.
                        downFile(HttpConn.getHost() + "/update/MallApp.apk");
                    }
                }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * pBar must already exist, since it is shown immediately; only the update dialog creates it
     * before calling this. A worker thread streams the file to external storage and posts message
     * 8 after each chunk and message 9 when the stream ends.
     */
    public void downFile(final String path) {
        pBar.show();
        new Thread() {
            public void run() {
                try {
                    URL url = new URL(path);
                    URLConnection conn = url.openConnection();
                    // The length comes from the response header and is used later as the progress
                    // denominator.
                    fileSize = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(Environment
                            .getExternalStorageDirectory(), "MallApp.apk");
                    // Any file left from an earlier attempt is deleted and recreated, so the new
                    // download starts from an empty file.
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        file.delete();
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    // The buffer is 1 KB. A 2 MB package therefore posts at least 2,048 progress
                    // messages, more if read returns short chunks.
                    byte[] b = new byte[1024];
                    int len;
                    // read returns -1 only at end of stream. Each chunk is flushed before its
                    // progress message is sent.
                    while ((len = is.read(b)) != -1) {
                        sumSize = sumSize + len;
                        fos.write(b, 0, len);
                        fos.flush();
                        Message msg = new Message();
                        msg.what = 8;
                        handler.sendMessage(msg);
                    }
                    fos.close();
                    is.close();
                    // Sent only after both streams close normally. Message 9 then checks the file
                    // and starts the install.
                    Message msg = new Message();
                    msg.what = 9;
                    handler.sendMessage(msg);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Dialogs must be dismissed on the main thread, so the error path posts the
                    // dismissal to the handler instead of calling it here.
                    handler.post(new Runnable() {
                        public void run() {
                            pBar.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Time of the last "press again to exit" toast, in milliseconds. It starts at 0, so the first
     * press always shows the toast.
     */
    private long exitTime; // 弹出Toast时的时间

    /**
     * Back must be pressed twice within 2,000 ms to leave. For example, presses at 0 ms and 1,500
     * ms exit, while a second press at 2,500 ms only shows the toast again. On exit, if the
     * "autologin" preference (default true) is false, "islogin" is cleared. The back event is
     * always consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按键代码:KEYCODE_BACK（返回键）
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime >= 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                        .show();
                exitTime = System.currentTimeMillis();
            } else {
                boolean autologin = PreferenceManager
                        .getDefaultSharedPreferences(
                                getApplicationContext()).getBoolean(
                                "autologin", true);
                if (!autologin) {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    getApplicationContext()).edit();
                    editor.putBoolean("islogin", false);
                    editor.commit();
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Accepts a downloaded package only if it parses, names this app's package and has exactly the
     * same signature array as the installed app. Arrays.equals compares signer by signer in order.
     * Any exception during the lookup counts as a mismatch.
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = manager.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0 || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    public int getVersion() {
        int i = 0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            i = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Starts three independent threads, each fetching one ad list by its numeric id and storing
     * its "ImageList" array. The finished threads post codes 21, 22 and 23, which can arrive in
     * any order. A response without that array posts nothing, so its section keeps its current
     * images.
     */
    public void getImage() {
        new Thread() {
            public void run() {
                StringBuffer result = httpget
                        .getArray("/api/ShopGGlist/66");
                try {
                    tujianPingPaiArray = new JSONObject(result.toString())
                            .getJSONArray("ImageList");
                    Message msg = Message.obtain();
                    msg.what = 21;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        new Thread() {
            public void run() {
                StringBuffer result = httpget
                        .getArray("/api/ShopGGlist/67");
                try {
                    teSeShiChangArray = new JSONObject(result.toString())
                            .getJSONArray("ImageList");
                    Message msg = Message.obtain();
                    msg.what = 22;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        new Thread() {
            public void run() {
                StringBuffer result = httpget
                        .getArray("/api/ShopGGlist/68");
                try {
                    zhuTiChangArray = new JSONObject(result.toString())
                            .getJSONArray("ImageList");
                    Message msg = Message.obtain();
                    msg.what = 23;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Created in a field initializer on the main thread, so it is bound to the main looper. All
     * view updates from the worker threads in this class go through it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // The badge shows the count only when the user is logged in and the cart has
                    // at least one item. Otherwise the badge is hidden entirely.
                    boolean islogin = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("islogin", false);
                    if (HttpConn.cartNum > 0 && islogin) {
                        ((TextView) findViewById(R.id.num)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.num)).setText(HttpConn.cartNum + "");
                    } else {
                        ((TextView) findViewById(R.id.num)).setVisibility(View.GONE);
                    }
                    break;
                }
                case 1:
                    xinpinAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    remaiAdapter.notifyDataSetChanged();
                    break;
                case 7:
                    // An update is offered only when the server number is strictly greater. For
                    // example, server 13 against installed 12 opens the prompt, while 12 against
                    // 12 does nothing.
                    if (newCode > verCode) {
                        doNewVersionUpdate();
                    }
                    break;
                case 8:
                    // The count is widened to long before multiplying by 100, so it cannot
                    // overflow. For example, 30,000,000 bytes times 100 exceeds the int range, but
                    // as a long it gives 30,000,000 * 100 / 60,000,000 = 50 percent.
                    pBar.setProgress((int) ((long) sumSize * 100 / fileSize));
                    break;
                case 9:
                    // The download finished, so the progress dialog closes before the file is
                    // checked.
                    pBar.cancel();
                    File apkFile = new File(Environment
                            .getExternalStorageDirectory(), "MallApp.apk");
                    // A package whose signature or package name does not match is deleted and
                    // reported as invalid instead of being installed.
                    if (!hasSameSignature(apkFile)) {
                        apkFile.delete();
                        Toast.makeText(getApplicationContext(), "更新包无效", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    // Hands the verified file to the system package installer and closes this
                    // screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(apkFile),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                    finish();
                    break;
                case 21:
                    try {
                        // The "isdown_img" preference (default false) skips loading these images.
                        // The section stays visible, unlike the other two sections, which are
                        // hidden in that case.
                        boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
                        if (isdown_img) {
                            break;
                        }
                        int Length22 = 0;
                        // A non-empty list has to hold at least seven entries. A shorter one makes
                        // getJSONObject throw JSONException, which the catch below logs, and no
                        // image in the section is loaded.
                        Length22 = tujianPingPaiArray.length();
                        if (Length22 > 0) {
                            String path1 = tujianPingPaiArray.getJSONObject(0)
                                    .getString("Value");
                            String path2 = tujianPingPaiArray.getJSONObject(1)
                                    .getString("Value");
                            String path3 = tujianPingPaiArray.getJSONObject(2)
                                    .getString("Value");
                            String path4 = tujianPingPaiArray.getJSONObject(3)
                                    .getString("Value");
                            String path5 = tujianPingPaiArray.getJSONObject(4)
                                    .getString("Value");
                            String path6 = tujianPingPaiArray.getJSONObject(5)
                                    .getString("Value");
                            String path7 = tujianPingPaiArray.getJSONObject(6)
                                    .getString("Value");
                            // Only the first path is checked for an absolute URL. The same
                            // decision, adding the fixed host prefix or not, is applied to all
                            // seven paths.
                            if (!path1.startsWith("http")) {
                                path1 = "http://app.mall.example" + path1;
                                path2 = "http://app.mall.example" + path2;
                                path3 = "http://app.mall.example" + path3;
                                path4 = "http://app.mall.example" + path4;
                                path5 = "http://app.mall.example" + path5;
                                path6 = "http://app.mall.example" + path6;
                                path7 = "http://app.mall.example" + path7;
                            }
                            ImageLoader.getInstance().displayImage(path1, tuijianImg1, options);
                            ImageLoader.getInstance().displayImage(path2, tuijianImg2, options);
                            ImageLoader.getInstance().displayImage(path3, tuijianImg3, options);
                            ImageLoader.getInstance().displayImage(path4, tuijianImg4, options);
                            ImageLoader.getInstance().displayImage(path5, tuijianImg5, options);
                            ImageLoader.getInstance().displayImage(path6, tuijianImg6, options);
                            ImageLoader.getInstance().displayImage(path7, tuijianImg7, options);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 22:
                    try {
                        boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
                        if (isdown_img) {
                            // With image loading off, the whole section is hidden rather than left
                            // showing placeholders.
                            findViewById(R.id.tese).setVisibility(View.GONE);
                            break;
                        }
                        findViewById(R.id.tese).setVisibility(View.VISIBLE);
                        int Length22 = 0;
                        Length22 = teSeShiChangArray.length();
                        // Needs at least three entries. With exactly three, every slot gets an
                        // image. An empty list hides the section.
                        if (Length22 > 0) {
                            String teSepath1 = teSeShiChangArray.getJSONObject(0)
                                    .getString("Value");
                            String teSepath2 = teSeShiChangArray.getJSONObject(1)
                                    .getString("Value");
                            String teSepath3 = teSeShiChangArray.getJSONObject(2)
                                    .getString("Value");
                            if (!teSepath1.startsWith("http")) {
                                teSepath1 = "http://app.mall.example" + teSepath1;
                                teSepath2 = "http://app.mall.example" + teSepath2;
                                teSepath3 = "http://app.mall.example" + teSepath3;
                            }
                            ImageLoader.getInstance().displayImage(teSepath1, teSeImg1, options);
                            ImageLoader.getInstance().displayImage(teSepath2, teSeImg2, options);
                            ImageLoader.getInstance().displayImage(teSepath3, teSeImg3, options);
                            // This break leaves the switch directly, skipping the else branch
                            // below.
                            break;
                        } else {
                            findViewById(R.id.tese).setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 23:
                    try {
                        boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
                        // Same rule as the section above: turning image loading off hides this
                        // section entirely.
                        if (isdown_img) {
                            findViewById(R.id.zhuti).setVisibility(View.GONE);
                            break;
                        } else {
                            findViewById(R.id.zhuti).setVisibility(View.VISIBLE);
                            int Length22 = 0;
                            Length22 = zhuTiChangArray.length();
                            // Needs at least ten entries. Fewer makes getJSONObject throw
                            // JSONException before any image is displayed, and the section stays
                            // visible with its current images.
                            if (Length22 > 0) {
                                String ZhuTiPath1 = zhuTiChangArray.getJSONObject(0)
                                        .getString("Value");
                                String ZhuTiPath2 = zhuTiChangArray.getJSONObject(1)
                                        .getString("Value");
                                String ZhuTiPath3 = zhuTiChangArray.getJSONObject(2)
                                        .getString("Value");
                                String ZhuTiPath4 = zhuTiChangArray.getJSONObject(3)
                                        .getString("Value");
                                String ZhuTiPath5 = zhuTiChangArray.getJSONObject(4)
                                        .getString("Value");
                                String ZhuTiPath6 = zhuTiChangArray.getJSONObject(5)
                                        .getString("Value");
                                String ZhuTiPath7 = zhuTiChangArray.getJSONObject(6)
                                        .getString("Value");
                                String ZhuTiPath8 = zhuTiChangArray.getJSONObject(7)
                                        .getString("Value");
                                String ZhuTiPath9 = zhuTiChangArray.getJSONObject(8)
                                        .getString("Value");
                                String ZhuTiPath10 = zhuTiChangArray.getJSONObject(9)
                                        .getString("Value");
                                // As in the other sections, the first path alone decides whether
                                // the host prefix is added to all ten.
                                if (!ZhuTiPath1.startsWith("http")) {
                                    ZhuTiPath1 = "http://app.mall.example" + ZhuTiPath1;
                                    ZhuTiPath2 = "http://app.mall.example" + ZhuTiPath2;
                                    ZhuTiPath3 = "http://app.mall.example" + ZhuTiPath3;
                                    ZhuTiPath4 = "http://app.mall.example" + ZhuTiPath4;
                                    ZhuTiPath5 = "http://app.mall.example" + ZhuTiPath5;
                                    ZhuTiPath6 = "http://app.mall.example" + ZhuTiPath6;
                                    ZhuTiPath7 = "http://app.mall.example" + ZhuTiPath7;
                                    ZhuTiPath8 = "http://app.mall.example" + ZhuTiPath8;
                                    ZhuTiPath9 = "http://app.mall.example" + ZhuTiPath9;
                                    ZhuTiPath10 = "http://app.mall.example" + ZhuTiPath10;
                                }
                                ImageLoader.getInstance().displayImage(ZhuTiPath1, zhutiImg1, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath2, zhutiImg2, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath3, zhutiImg3, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath4, zhutiImg4, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath5, zhutiImg5, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath6, zhutiImg6, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath7, zhutiImg7, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath8, zhutiImg8, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath9, zhutiImg9, options);
                                ImageLoader.getInstance().displayImage(ZhuTiPath10, zhutiImg10, options);
                            } else {
                                findViewById(R.id.zhuti).setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // Passes the message on to the base class after the app-specific handling.
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilt from tujianPingPaiArray on every click, so it always reflects the latest fetched
     * list.
     */
    String[] result;
    /**
     * One-based page index for GatDataTask. Header refresh resets it to 1 and footer refresh
     * increments it.
     */
    private int page = 1;

    /**
     * Collects each entry's "Url" and routes the tapped slot by prefix. "#category" opens
     * FenLeiActivity2 and "#prolist" opens FenLeiList, both with the value as "code". An "http"
     * value opens WebActivity as "result", and anything else is treated as a product guid. The
     * hash prefixes are checked before "http", and the final branch catches every other value.
     */
    View.OnClickListener myTuiJian = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                result = new String[tujianPingPaiArray.length()];
                for (int i = 0; i < tujianPingPaiArray.length(); i++) {
                    try {
                        // An entry without a "Url" leaves its slot null. Tapping that image then
                        // throws inside startsWith, and the outer catch logs it without opening
                        // anything.
                        result[i] = tujianPingPaiArray.getJSONObject(i).getString("Url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Slot k reads index k-1 of the Url array, matching the order in which handler
                // code 21 assigned the images.
                switch (v.getId()) {
                    case R.id.tuijianImg1:
                        // For example, a value starting with "#category" opens the category screen
                        // with the whole string as its code and "返回" as the back label.
                        if (result[0].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[0].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[0].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[0]);
                            startActivity(intent);

                        } else {
                            // Any remaining value, for example a bare product id, is passed as the
                            // guid to the product details screen.
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[0]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.tuijianImg2:
                        if (result[1].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[1].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[1].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[1]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[1]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.tuijianImg3:
                        if (result[2].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[2].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[2].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[2]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[2]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.tuijianImg4:
                        // The fourth slot follows the same four-way routing, using index 3.
                        if (result[3].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[3]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[3].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[3]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);
                        } else if (result[3].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[3]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[3]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.tuijianImg5:
                        if (result[4].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[4]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[4].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[4]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[4].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[4]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[4]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.tuijianImg6:
                        if (result[5].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[5]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[5].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[5]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[5].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[5]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[5]);
                            startActivity(intent);
                        }
                        break;
                    // The seventh slot reads index 6, the last entry the handler displays in this
                    // section.
                    case R.id.tuijianImg7:
                        if (result[6].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", result[6]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[6].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", result[6]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (result[6].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", result[6]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", result[6]);
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilt from teSeShiChangArray on every click of the section.
     */
    String[] teSe;

    /**
     * Routes taps in the three-slot section with the same four prefix rules and extras as the
     * recommended section. Slot k reads index k-1 of the "Url" list.
     */
    View.OnClickListener myTeSe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                teSe = new String[teSeShiChangArray.length()];
                for (int i = 0; i < teSeShiChangArray.length(); i++) {
                    try {
                        // A missing "Url" leaves a null slot, which makes that image's click fall
                        // into the outer catch.
                        teSe[i] = teSeShiChangArray.getJSONObject(i).getString("Url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                switch (v.getId()) {
                    case R.id.teseImg1:
                        // For example, "#prolist..." at index 0 skips this branch and opens the
                        // product list screen in the next branch.
                        if (teSe[0].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", teSe[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[0].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", teSe[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[0].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", teSe[0]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", teSe[0]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.teseImg2:
                        if (teSe[1].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", teSe[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[1].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", teSe[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[1].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", teSe[1]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", teSe[1]);
                            startActivity(intent);
                        }
                        break;
                    // The third slot is the last one in this section and uses index 2.
                    case R.id.teseImg3:
                        if (teSe[2].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", teSe[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[2].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", teSe[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (teSe[2].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", teSe[2]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", teSe[2]);
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilt from zhuTiChangArray on every click of the ten-slot section.
     */
    String[] zhuTi;

    /**
     * Same prefix routing as the other two sections, over ten slots. Slot k reads index k-1, which
     * matches the image order from handler code 23.
     */
    View.OnClickListener myZhuTi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                zhuTi = new String[zhuTiChangArray.length()];
                for (int i = 0; i < zhuTiChangArray.length(); i++) {
                    try {
                        // A list shorter than ten entries leaves the higher slots without values,
                        // and tapping those images ends in the outer catch.
                        zhuTi[i] = zhuTiChangArray.getJSONObject(i).getString("Url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                switch (v.getId()) {
                    case R.id.zhutiImg1:
                        // The category prefix is tested first, so a value carrying both a hash
                        // prefix and a web address is still treated as a category code.
                        if (zhuTi[0].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[0].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[0]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[0].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[0]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[0]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg2:
                        if (zhuTi[1].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[1].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[1]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[1].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[1]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[1]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg3:
                        if (zhuTi[2].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[2].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[2]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[2].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[2]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[2]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg4:
                        if (zhuTi[3].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[3]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[3].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[3]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[3].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[3]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[3]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg5:
                        if (zhuTi[4].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[4]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[4].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[4]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[4].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[4]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[4]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg6:
                        if (zhuTi[5].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[5]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[5].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[5]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[5].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[5]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[5]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg7:
                        if (zhuTi[6].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[6]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[6].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[6]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[6].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[6]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[6]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg8:
                        if (zhuTi[7].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[7]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[7].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[7]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[7].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[7]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[7]);
                            startActivity(intent);
                        }
                        break;
                    case R.id.zhutiImg9:
                        if (zhuTi[8].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[8]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[8].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[8]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[8].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[8]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[8]);
                            startActivity(intent);
                        }
                        break;
                    // The tenth slot reads index 9, the last entry handler code 23 displays.
                    case R.id.zhutiImg10:
                        if (zhuTi[9].startsWith("#category")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiActivity2.class);
                            intent.putExtra("code", zhuTi[9]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[9].startsWith("#prolist")) {
                            Intent intent = new Intent(MainActivity.this,
                                    FenLeiList.class);
                            intent.putExtra("code", zhuTi[9]);
                            intent.putExtra("name", "返回");
                            startActivity(intent);

                        } else if (zhuTi[9].startsWith("http")) {
                            Intent intent = new Intent(MainActivity.this,
                                    WebActivity.class);
                            intent.putExtra("result", zhuTi[9]);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    ProductDetails.class);
                            intent.putExtra("guid", zhuTi[9]);
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads one page of goods off the main thread and appends it to the shared list on the main
     * thread.
     */
    class GatDataTask extends AsyncTask<Integer, Void, List<GoodsData>> {

        @Override
        protected List<GoodsData> doInBackground(Integer... params) {
            // Requests a page of 4 items of type 2, sorted by ModifyTime ascending, using the
            // current page number. For example, page 3 covers items 9 to 12.
            StringBuffer stringBuffer = httpget.getArray("/api/product2New/type/?type=2&sorts=ModifyTime&isASC=true&pageIndex=" + page + "&pageCount=4&ProductTemplateType=1");
            Gson gson = new Gson();
            // Gson returns null for an empty response, which this method turns into a null list.
            GoodsAccseeStatisticsNews goodsAccsee = gson.fromJson(stringBuffer.toString(), GoodsAccseeStatisticsNews.class);
            List<GoodsData> list = null;
            if (goodsAccsee == null) {
                list = null;
            } else {
                list = goodsAccsee.getData();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<GoodsData> result) {
            if (result != null) {
                all.addAll(result);
                adapter = new TuijianAdapter(all, getApplicationContext());
                tuijianGridView.setAdapter(adapter);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The footer indicator is cleared after every load, including loads started by header
            // refresh or by onCreate.
            mPullToRefreshView.onFooterRefreshComplete();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        page = 1;
        all.clear();
        if (myViewPager == null) {
            addViewPager();
        } else {
            myViewPager.init();
        }
        getImage();
        getNetwork();

        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);

        new GatDataTask().execute();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        page++;
        new GatDataTask().execute();
    }


    /**
     * Grid adapter whose type selects the endpoint and the JSON layout. Types 1 and 2 read a bare
     * array with lower-case keys, and any other type reads the "Data" array of an object with
     * capitalised keys. Once loaded it sends its type as the message code, so types 1 and 2 reach
     * the handler cases that refresh the two named adapters.
     */
    class GridViewAdapter extends BaseAdapter {

        private GridViewAdapter(final int type) {
            this.type = type;
            // Loading starts as soon as the adapter is created. The list is replaced on the worker
            // thread, and the main thread is then told by message.
            new Thread() {
                public void run() {
                    Message message = Message.obtain();
                    try {
                        StringBuffer result;
                        switch (type) {
                            // Types 1 and 2 each fetch three products, each with its own showtype.
                            case 1:
                                result = httpget
                                        .getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=0&showcount=3");
                                break;
                            case 2:
                                result = httpget
                                        .getArray1("/api/mobile/showproduct.ashx?showtype=3&shoptype=0&showcount=3");
                                break;
                            default:
                                // Any other type fetches the first page of 6 products of that
                                // type.
                                result = httpget
                                        .getArray("/api/product2/type/?type=" + type
                                                + "&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6");
                                break;
                        }

                        if (type == 1 || type == 2) {
                            companyList = new JSONArray(result.toString());
                        } else {
                            JSONObject object = new JSONObject(result.toString());
                            companyList = object.getJSONArray("Data");
                        }
                        // The message is sent only after the new array is stored. A JSON error
                        // sends nothing, and the adapter keeps its empty list.
                        message.what = type;
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }

        int type;
        /**
         * Starts empty, so the grid shows no rows until the background load replaces it.
         */
        private JSONArray companyList = new JSONArray();

        /**
         * Returns the item's JSON object, or null when the position is outside the list.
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

        public int getCount() {
            return companyList.length();
        }

        /**
         * Returns the position itself rather than the JSON item.
         */
        public Object getItem(int arg0) {
            return arg0;
        }

        public long getItemId(int arg1) {
            return arg1;
        }

        /**
         * Reuses recycled rows when possible. Type 0 uses one row layout and every other type uses
         * the other. The row's text and price are filled first, then its image.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (type == 0) {
                    convertView = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.main_item3, parent, false);
                } else {
                    convertView = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.remai_item, parent, false);
                }
            }

            try {
                TextView text2 = (TextView) convertView.findViewById(R.id.text2);
                TextView text3 = (TextView) convertView.findViewById(R.id.text3);
                if (type == 1 || type == 2) {
                    text2.setText(companyList.getJSONObject(
                            position).getString("name"));
                    // Prices are shown with two decimals after a yen sign. For example, 12.5
                    // becomes "￥12.50" and 3 becomes "￥3.00".
                    text3.setText("￥"
                            + new DecimalFormat("0.00").format(companyList.getJSONObject(position)
                            .getDouble("shopprice")));
                } else {
                    text2.setText(companyList.getJSONObject(
                            position).getString("Name"));
                    text3.setText("￥"
                            + new DecimalFormat("0.00").format(companyList.getJSONObject(position)
                            .getDouble("ShopPrice")));
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.img);
                // Type 3 rows get a square image half the screen wide, minus 5 dp. For example, a
                // width of 1080 at density 3 gives (1080 - 15) / 2 = 532 pixels per side.
                if (type == 3) {
                    ViewGroup.LayoutParams para;
                    para = imageview.getLayoutParams();
                    para.width = (Global.SCREEN_WIDTH - (int) (Global.DENSITY * 5)) / 2;
                    para.height = para.width;
                    imageview.setLayoutParams(para);
                }
                // With image loading turned off, the row returns after its text is set, keeping
                // whatever image the recycled view already had.
                boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
                if (isdown_img) {
                    return convertView;
                }
                String imgUrl = "";
                if (type == 1 || type == 2) {
                    imgUrl = companyList.getJSONObject(
                            position).getString("originalimage");
                    // Relative paths for types 1 and 2 get the fixed host prefix added.
                    if (!imgUrl.startsWith("http"))
                        imgUrl = "http://www.mall.example" + imgUrl;
                } else {
                    String code = companyList.getJSONObject(
                            position).getString("OriginalImage");
                    // For other types only absolute URLs are used, cut at the first underscore.
                    // For example, "httpA_B.jpg" becomes "httpA". A relative value leaves the URL
                    // empty.
                    if (code.startsWith("http")) {
                        imgUrl = code.split("_")[0];
                    }
                }
                // When the loader returns null the placeholder is shown. Its callback calls
                // notifyDataSetChanged, which rebinds the rows so a later getView can pick up the
                // loaded bitmap.
                Bitmap bitmap = mImageDownLoader.downloadImage(imgUrl,
                        new ImageDownLoader.onImageLoaderListener() {

                            public void onImageLoader(Bitmap bitmap, String url) {
                                notifyDataSetChanged();
                            }
                        });
                if (bitmap != null) {
                    imageview.setImageBitmap(bitmap);
                } else {
                    imageview.setImageResource(R.drawable.pic1);
                }
                imageview.setAdjustViewBounds(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Fetches the cart for the stored user name on a worker thread. The item count is the length
     * of the "shoppingCart" array, stored in the static HttpConn.cartNum, and message 0 tells the
     * handler to update the badge.
     */
    void getCartNum() {
        new Thread() {
            public void run() {
                StringBuffer result = httpget
                        .getArray("/api/shoppingcart/"
                                + PreferenceManager
                                .getDefaultSharedPreferences(
                                        getApplicationContext())
                                .getString("name", ""));
                try {
                    JSONObject jobj = new JSONObject(result.toString());
                    JSONArray jsonArray = jobj.getJSONArray("shoppingCart");
                    // The count is written before the message is sent, so handler case 0 reads the
                    // new value.
                    HttpConn.cartNum = jsonArray.length();
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
