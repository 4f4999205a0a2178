/*
 * Collects job-search criteria and opens the results screen with them. A keyword comes from
 * search_et, and a work area and two category selections come from child screens
 * (DeliveryProvince, and JobCategory with showtype "1" or "2"). Those screens return through
 * onActivityResult, which keeps the chosen ids in fields and shows the names. SearchJump is run by
 * the sub_search button and by the keyboard's search or Enter key. It packs area_id, zhiye_ids,
 * hangye_ids and the keyword into an Intent for JobRecruitList and clears the input. The ll_search
 * row sends only the keyword. The other rows move between the job screens, and the JobWode entry
 * first checks the saved login flag.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotro.DeliveryProvince;
import com.garrotro.FaXian;
import com.garrotro.R;
import com.garrotro.UserLogin;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;

public class JobSearch extends Activity {
    EditText search_et;
    String searchStr;
    Intent intent;
    /**
     * Ids and names returned by the child screens. They stay null until a screen returns one, and
     * SearchJump passes them on as they are.
     */
    String area_id;
    String zhiye_ids;
    String hangye_ids;
    String zhiye_names;
    String hangye_names;
    LinkedList<HashMap<String, String>> mapList_zy;
    LinkedList<HashMap<String, String>> mapList_hy;
    TextView work_position_tv, zhiye_category_tv, hangyeye_category_tv;
    private JSONArray jsonArray;
    private Dialog pBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_search);
        initLayout();
    }

    /**
     * Binds the views and the click handlers. changeEditext must run after search_et is found,
     * because it attaches its listener to that field.
     */
    public void initLayout() {
        work_position_tv = (TextView)findViewById(R.id.work_position_tv);
        zhiye_category_tv = (TextView)findViewById(R.id.zhiye_category_tv);
        hangyeye_category_tv = (TextView)findViewById(R.id.hangyeye_category_tv);
        search_et = (EditText)findViewById(R.id.search_et);
        changeEditext();
        findViewById(R.id.zhuyeRl).setOnClickListener(mylistener);
        findViewById(R.id.jobWodeRl).setOnClickListener(mylistener);
        findViewById(R.id.back).setOnClickListener(mylistener);
        findViewById(R.id.rl1).setOnClickListener(mylistener);
        findViewById(R.id.rl2).setOnClickListener(mylistener);
        findViewById(R.id.rl3).setOnClickListener(mylistener);
        findViewById(R.id.ll_search).setOnClickListener(mylistener);
        findViewById(R.id.sub_search).setOnClickListener(mylistener);
    }
    private HttpConn httpget=new HttpConn();
    View.OnClickListener mylistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                // Opens FaXian and finishes this screen, so pressing back there does not return
                // here.
                case R.id.back:
                    startActivity(new Intent(JobSearch.this, FaXian.class));
                    finish();
                    break;
                // Opens JobMain with a fade; this screen stays on the back stack.
                case R.id.zhuyeRl:
                    startActivity(new Intent(JobSearch.this, JobMain.class));
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    break;
                case R.id.sub_search:
                    SearchJump();
                    break;
                // Searches by keyword only: no area or category ids are put in the Intent, unlike
                // SearchJump. The field is cleared after the screen is started.
                case R.id.ll_search:
                    searchStr = search_et.getText().toString();
                    LogUtils.log("searchStr: " + searchStr);
                    intent = new Intent(getApplicationContext(), JobRecruitList.class);
                    intent.putExtra("searchStr", searchStr);
                    startActivity(intent);
                    search_et.setText("");
                    break;
                // All three pickers use request code 0, so onActivityResult tells them apart by
                // resultCode: 1 for the area, 2 for showtype "1" and 3 for showtype "2".
                case R.id.rl1:
                    intent = new Intent(getApplicationContext(), DeliveryProvince.class);
                    startActivityForResult(intent, 0);
                    break;
                case R.id.rl2:
                    intent = new Intent(getApplicationContext(), JobCategory.class);
                    intent.putExtra("showtype", "1");
                    startActivityForResult(intent, 0);
                    break;
                case R.id.rl3:
                    intent = new Intent(getApplicationContext(), JobCategory.class);
                    intent.putExtra("showtype", "2");
                    startActivityForResult(intent, 0);
                    break;
                // The islogin preference defaults to false. A logged-in user goes straight to
                // JobWode; otherwise UserLogin opens with a "jobwode" extra whose value is empty.
                case R.id.jobWodeRl:
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean  islogin = prefs.getBoolean("islogin", false);

                    if(islogin){
                        startActivity(new Intent(JobSearch.this, JobWode.class));
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    }else{
                        Intent intent = new Intent(getApplicationContext(), UserLogin.class);
                        intent.putExtra("jobwode", "");
                        startActivity(intent);
                    }


                    break;
            }
        }
    };


    /**
     * 所有Activity都会被回调   区分resultCode有多个地方调用
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log("resultCode: " + resultCode);
        // Only result codes 1 to 3 change state. A child closed with back returns RESULT_CANCELED
        // (0), which matches no case, so earlier selections are kept.
        switch (resultCode) {
            // The area's display name goes to the text view, and its addressCode is kept as
            // area_id for the next search.
            case 1:
                String address = data.getStringExtra("name");
                area_id = data.getStringExtra("addressCode");
                LogUtils.log("area_id: " + area_id);
                work_position_tv.setText(address);
                break;
            // A category selection returns comma-free handling is left to the caller: the "ids"
            // string is stored as it arrives and "names" is shown.
            case 2:
                zhiye_ids = data.getStringExtra("ids");
                zhiye_names = data.getStringExtra("names");
                zhiye_category_tv.setText(zhiye_names);
                break;
            case 3:
                hangye_ids = data.getStringExtra("ids");
                hangye_names = data.getStringExtra("names");
                hangyeye_category_tv.setText(hangye_names);
                break;
        }
    }


    /**
     * 输入法搜索键或回车键触发搜索
     */
    void changeEditext(){
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String content = search_et.getText().toString().trim();
                // Reacts to the keyboard's search action or to a hardware Enter key. Returning
                // true consumes the event; any other action returns false and keeps its default
                // behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A hardware Enter arrives as key-down and key-up; only key-down searches.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        SearchJump();
                    }
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Builds the full search: area and both category id sets plus the current keyword. Criteria
     * that were never chosen go out as null extras.
     */
    void SearchJump() {
        LogUtils.log("area_id: " + area_id);
        LogUtils.log("zhiye_ids: " + zhiye_ids);
        LogUtils.log("hangye_ids: " + hangye_ids);

        intent = new Intent(getApplicationContext(), JobRecruitList.class);
        intent.putExtra("area_id", area_id);
        intent.putExtra("zhiye_ids", zhiye_ids);
        intent.putExtra("hangye_ids", hangye_ids);

        searchStr = search_et.getText().toString();
        intent.putExtra("searchStr", searchStr);

        startActivity(intent);
        // Only the keyword is cleared; area and category selections stay in their fields, so the
        // next search reuses them.
        search_et.setText("");
    }
}
