/*
 * Shows the second-hand market home screen: a category picker popup, a search box, three shortcut
 * images and a grid of categories fetched from the server. The search icon, the keyboard search
 * action and the shortcut images each start SecondHandList with a "title" extra naming the kind of
 * listing and a "key" extra holding the typed text or an empty string. The grid adapter starts a
 * background thread as soon as it is built; that thread parses the server reply and hands it to a
 * Handler, which replaces the shared categroy array on the UI thread and refreshes the grid.
 * Tapping a grid cell reads "name" and "code" from the same array and opens ProductListActivity.
 */
package com.garrotro.secondhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.UserLogin;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 二手市场首页
 */
@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class SecondHandActivity extends Activity implements View.OnClickListener {

    /**
     * Shortcut images routed through the activity's onClick; zufang is bound to the view with id
     * jiazhuang, so onClick matches it under that id.
     */
    private ImageView house,car, zufang;
    private GridView market;
    private GridViewAdapter adapter;
    /**
     * Starts empty so getCount returns 0 and the grid draws nothing until the loading thread
     * posts message 0 and the handler replaces the whole array on the UI thread.
     */
    private JSONArray categroy = new JSONArray();
    /**
     * Used only by the adapter's loading thread.
     */
    private HttpConn httpget = new HttpConn();
    private EditText search_key;
    private TextView  text;
    /**
     * Reused by every navigation path, each of which overwrites it before startActivity, so no
     * extras carry over; the user branch of onClick declares a local Intent that shadows it.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secondhand_main);
        initLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Written and then read by the same loading thread.
     */
    private StringBuffer result;

    /**
     * 初始化界面 数据
     */
    private void initLayout() {
        // Holds the selected category label; both the search icon and SearchJump read it to build
        // the title extra.
        text = (TextView) findViewById(R.id.select_text);
        search_key = (EditText) findViewById(R.id.search_key);
        // Must run after search_key is assigned, because the listener is attached to it.
        changeEditext();//输入法

        findViewById(R.id.select).setOnClickListener(
                new View.OnClickListener() {

                    @SuppressWarnings("deprecation")
                    @SuppressLint({ "NewApi" })
                    @Override
                    public void onClick(View v) {
                        // A fresh popup is inflated on every tap of the selector, with no parent.
                        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short1, null);
                        view.setBackgroundColor(0x5fe6e6e6);
                        // -2 is WRAP_CONTENT, so the popup sizes itself to the menu layout.
                        final PopupWindow window = new PopupWindow(view, -2, -2);
                        // A non-null background together with setFocusable(true) lets a touch
                        // outside the popup or Back dismiss it.
                        window.setBackgroundDrawable(new BitmapDrawable());
                        window.setFocusable(true);
                        Rect frame = new Rect();// 取得整个视图部分,注意，如果你要设置标题的话，你的标题高度也会被计进去
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);// 获得状态栏高度
                        // Despite its name this is a fixed 100dp offset in pixels; at density 2.0
                        // it is 200, so the popup opens 20 px from the left and frame.top + 200 px
                        // from the top.
                        int statusBarHeight = (int) (100 * getResources().getDisplayMetrics().density);// 100dp 的偏移
                        window.showAtLocation((View) findViewById(R.id.search), Gravity.LEFT | Gravity.TOP, 20,
                                frame.top + statusBarHeight);
                        // Each menu row sets the label, clears the search text and closes the
                        // popup.
                        LinearLayout items1 = (LinearLayout) view.findViewById(R.id.menu1);
                        items1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                text.setText("汽车");
                                // Clearing the box keeps a keyword typed for one category from
                                // being sent with another.
                                search_key.setText("");
                                window.dismiss();
                            }
                        });
                        LinearLayout items2 = (LinearLayout) view.findViewById(R.id.menu2);
                        items2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                text.setText("二手房");
                                search_key.setText("");
                                window.dismiss();

                            }
                        });
                        LinearLayout items3 = (LinearLayout) view.findViewById(R.id.menu3);
                        items3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                text.setText("租房");
                                search_key.setText("");
                                window.dismiss();

                            }
                        });
                    }
                });
        findViewById(R.id.search_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is passed untrimmed.
                String key = search_key.getText().toString();
                // Any label other than 汽车 or 二手房, including whatever the layout shows before a
                // choice is made, falls to the last branch and opens the 租房 list.
                if(text.getText().toString().equals("汽车")){
                    intent = new Intent(SecondHandActivity.this,
                            SecondHandList.class);
                    intent.putExtra("title", "汽车");
                    intent.putExtra("key",key);
                    startActivity(intent);
                }else if(text.getText().toString().equals("二手房")){
                    intent = new Intent(SecondHandActivity.this,
                            SecondHandList.class);
                    intent.putExtra("title","二手房");
                    intent.putExtra("key",key);
                    startActivity(intent);
                }else{
                    intent = new Intent(SecondHandActivity.this,
                            SecondHandList.class);
                    intent.putExtra("title", "租房");
                    intent.putExtra("key",key);
                    startActivity(intent);
                }
            }
        });
        // Back and user are handled in the activity's onClick.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.user).setOnClickListener(this);
        car = (ImageView) findViewById(R.id.car);
        house = (ImageView) findViewById(R.id.house);
        zufang = (ImageView) findViewById(R.id.jiazhuang);
        car.setOnClickListener(this);
        house.setOnClickListener(this);
        zufang.setOnClickListener(this);
        market = (GridView) findViewById(R.id.secondHandGrid);
        // Building the adapter starts the category download immediately.
        adapter = new GridViewAdapter();
        market.setAdapter(adapter);
        // The position indexes the same array getView reads, so the cell tapped and the name and
        // code sent always match.
        market.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    Intent it = new Intent(SecondHandActivity.this,
                            ProductListActivity.class);
                    it.putExtra("title",
                            categroy.getJSONObject(position)
                                    .getString("name"));
                    it.putExtra("code",
                            categroy.getJSONObject(position)
                                    .getString("code"));
                    startActivity(it);
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                } catch (JSONException e) {
                    // A missing "name" or "code" is logged and nothing is opened.
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.user:
                // Defaults to false when the preference has never been written, so a first run
                // goes to the login screen.
                boolean islogin = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("islogin", false);
                if (islogin) {
                    startActivity(new Intent(this, MySecondHandActivity.class));
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                } else {
                    Intent intent = new Intent(getApplicationContext(),
                            UserLogin.class);
                    intent.putExtra("secondHand", "");
                    startActivity(intent);
                }
                break;
            case R.id.car:
                // Shortcut images pass an empty key, unlike the search paths that pass the typed
                // text.
                intent = new Intent(this, SecondHandList.class);
                intent.putExtra("title", "汽车");
                intent.putExtra("key","");
                startActivity(intent);
                break;
            case R.id.house:
                intent = new Intent(this, SecondHandList.class);
                intent.putExtra("title","二手房");
                intent.putExtra("key","");
                startActivity(intent);
                break;
            case R.id.jiazhuang:
                intent = new Intent(this, SecondHandList.class);
                intent.putExtra("title", "租房");
                intent.putExtra("key","");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 继承BaseAdapter，实现自己的GridAdapter
     */
    @SuppressLint({ "ViewHolder", "InflateParams" })
    class GridViewAdapter extends BaseAdapter {
        // Created in a field initializer while the activity builds the adapter on the UI thread,
        // so messages are handled on that thread. Only code 0 is acted on.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The whole array is swapped in and notifyDataSetChanged makes the grid
                        // ask getCount again, so cells appear only after this point.
                        categroy = (JSONArray) msg.obj;
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        public GridViewAdapter() {
            // The handler field is initialized before this constructor body runs, so it is ready
            // when the thread posts.
            new Thread() {
                public void run() {
                    try {
                        result = httpget.getArray1("/api/mobile/secondstore/category.ashx?id_code=1&type=1");
                        // Only JSONException is caught; if parsing fails no message is sent and
                        // the grid stays empty.
                        JSONArray parsed = new JSONArray(
                                result.toString());
                        android.os.Message message = android.os.Message.obtain();
                        message.what = 0;
                        message.obj = parsed;
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();

        }

        @Override
        public int getCount() {
            // Zero until the handler installs the downloaded array.
            return categroy.length();
        }

        @Override
        public Object getItem(int position) {
            // org.json throws for an out-of-range index, so this returns null in that case.
            Object object = null;
            try {
                object = categroy.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; categories carry no numeric id here.
            return position;
        }

        /**
         * 重写GridView的getView方法
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            /** 导入自定义布局文件 **/
            LayoutInflater mLayoutInflater = LayoutInflater
                    .from(SecondHandActivity.this);
            // A new item view is inflated for every call; convertView is not reused.
            View layout = mLayoutInflater.inflate(R.layout.secondhand_item,
                    null);
            TextView text = (TextView) layout.findViewById(R.id.text);
            /** 获取并绑定值 **/
            try {
                // If "name" is missing, the cell keeps the layout's default text.
                text.setText(categroy.getJSONObject(position).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return layout;
        }

    }

    void changeEditext(){
        search_key.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String key = search_key.getText().toString().trim();
                // Soft-keyboard actions arrive with a null event, hence the null check; a hardware
                // Enter key is accepted as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    SearchJump();
                    // Returning true consumes the action so the editor does not run its default
                    // handling.
                    return true;
                }
                return false;
            }
        });

    }

    void SearchJump(){
        // Unlike the search icon, this passes the current label text unchanged as the title.
        String title = text.getText().toString();
        String key = search_key.getText().toString();
        intent = new Intent(SecondHandActivity.this,
                SecondHandList.class);
        intent.putExtra("title",title);
        intent.putExtra("key",key);
        startActivity(intent);
    }
}
