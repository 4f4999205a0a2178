/*
 * Shows the logged-in user's two paged job lists: application records (showtype=3) and interview
 * invitations (showtype=4), selected by the tab flag. The username saved in preferences is sent as
 * mid. getRecord and getInterview fetch a page on a background thread and post it to the handler.
 * The handler dismisses the progress dialog, drops pages for the tab that is no longer active, and
 * passes the page to dolist. dolist appends rows to that tab's list and attaches or refreshes its
 * adapter. Pulling down or switching tabs resets paging through onHeaderRefresh, and pulling up
 * asks for the next page. pageIndex and totalCount are shared by both tabs.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotro.FaXian;
import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobWode extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
    private PullToRefreshView mPullToRefreshView;
    ImageView red_line;
    TextView job_record_tv, interview_invitation_tv;
    String username;
    /**
     * Size of the list after its first page. 0 means the list was just reset, so dolist must
     * attach the adapter and the handler may show the empty-content view.
     */
    private int totalCount = 0;
    /**
     * 1-based page number sent to the server. It is incremented by a pull-up and rolled back by an
     * empty reply.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    NoScrollListView listview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_wode);
        initLayout();
        getRecord();
    }

    /**
     * Dismisses a progress dialog that may still be showing, so it is not left attached to a
     * destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (pBar != null) {
            pBar.dismiss();
        }
        super.onDestroy();
    }
    public void  initLayout(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string is the default when no username is saved, and it is sent as mid
        // unchanged.
        username = prefs.getString("username", "");

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        listview =(NoScrollListView) findViewById(R.id.listview);

        job_record_tv = (TextView)findViewById(R.id.job_record_tv);
        interview_invitation_tv = (TextView)findViewById(R.id.interview_invitation_tv);
        red_line = (ImageView) findViewById(R.id.red_line);
        ViewGroup.LayoutParams params = red_line.getLayoutParams();
        // The red underline spans one of the two tabs, half the screen width. For example, with
        // Global.SCREEN_WIDTH at 1080 the line is 540 pixels wide and slides between x=0 and
        // x=540.
        params.width = (int) (Global.SCREEN_WIDTH * 0.5);
        red_line.setLayoutParams(params);

        findViewById(R.id.job_record_ll).setOnClickListener(mylistener);
        findViewById(R.id.interview_invitation_ll).setOnClickListener(mylistener);
        findViewById(R.id.zhuyeRl).setOnClickListener(mylistener);
        findViewById(R.id.jobSearchRl).setOnClickListener(mylistener);
        findViewById(R.id.back).setOnClickListener(mylistener);
    }
    private HttpConn httpget=new HttpConn();
    /**
     * Active tab: 1 for records and 2 for interviews. The handler, dolist and both refresh
     * callbacks branch on it.
     */
    int flag = 1;
    View.OnClickListener mylistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.back:
                    startActivity(new Intent(JobWode.this, FaXian.class));
                    finish();
                    break;
                case R.id.zhuyeRl:
                    startActivity(new Intent(JobWode.this, JobMain.class));
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    break;
                case R.id.jobSearchRl:
                    startActivity(new Intent(JobWode.this, JobSearch.class));
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    break;
                case R.id.job_record_ll:
                    // Acts only when the other tab is active, so tapping the current tab does
                    // nothing. The line slides from half width back to 0. setFillAfter keeps it
                    // drawn at the end position, because a TranslateAnimation does not move the
                    // view's layout.
                    if(flag==2){
                        job_record_tv.setTextColor(getResources().getColor(R.color.lightred2));
                        interview_invitation_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
                        TranslateAnimation animation1 = new TranslateAnimation((int) ((Global.SCREEN_WIDTH) * 0.5), 0, 0, 0);
                        animation1.setInterpolator(new LinearInterpolator());
                        animation1.setDuration(400);
                        animation1.setFillAfter(true);
                        red_line.startAnimation(animation1);
                        flag = 1;
                        // Switching tabs reloads the tab from page 1, so each tab keeps its own paging.
                        onHeaderRefresh(mPullToRefreshView);
                    }
                    break;
                case R.id.interview_invitation_ll:
                    if(flag==1){
                        interview_invitation_tv.setTextColor(getResources().getColor(R.color.lightred2));
                        job_record_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
                        // Slides the underline from 0 to half the screen width, under the second
                        // tab.
                        TranslateAnimation animation = new TranslateAnimation(0, (int) ((Global.SCREEN_WIDTH) * 0.5), 0, 0);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setDuration(400);
                        animation.setFillAfter(true);
                        red_line.startAnimation(animation);
                        flag = 2;
                        onHeaderRefresh(mPullToRefreshView);
                    }
                    break;
            }
        }
    };


    /**
     * 求职记录
     */
    public void getRecord(){
        // Each call creates and shows a new progress dialog in pBar. Only the most recent one is
        // later dismissed by the handler.
        LogUtils.log("getRecord");
        pBar = new Dialog(JobWode.this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        // The request runs off the main thread. Its page travels in the message's obj, and the
        // result code is posted to the handler, which runs on the main thread and reads the page
        // there. what is 1 for a non-empty record page and 0 for an empty or unparseable reply.
        new Thread() {
            public void run() {
                // pageIndex and pageSize are read when the thread runs, so a pull-up that
                // incremented pageIndex before this call asks for the next page.
                StringBuffer result = httpget.getArray1("/api/mobile/job/jobrecord.ashx?showtype=3&mid="+
                                                 username+"&pageindex="+pageIndex+"&pageSize="+pageSize);
                Message msg = Message.obtain();
                try {
                    // A reply that is not a JSON array throws JSONException and is reported as
                    // what 0, the same as an empty page.
                    JSONArray page = new JSONArray(result.toString());
                    msg.obj = page;
                    if (page.length()>0) {
                        msg.what = 1;
                    }else{
                        msg.what = 0;
                    }
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }


    /**
     * 面试邀请
     */
    public void getInterview(){
        // Works like getRecord, with showtype=4 and a result code of 2 for a non-empty page.
        LogUtils.log("getInterview");
        pBar = new Dialog(JobWode.this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        new Thread() {
            public void run() {
                StringBuffer result = httpget.getArray1("/Api/Mobile/job/jobrecord.ashx?showtype=4&mid="+
                        username+"&pageIndex="+pageIndex+"&pageSize="+pageSize);
                Message msg = Message.obtain();
                try {
                    JSONArray page = new JSONArray(result.toString());
                    msg.obj = page;
                    if (page.length()>0) {
                        msg.what = 2;
                    }else{
                        msg.what = 0;
                    }
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
    private Dialog pBar;
    /**
     * The Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. pBar is dismissed first for every outcome.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pBar.dismiss();
            switch(msg.what){
                case 0:
                    pBar.dismiss();
                    // An empty or failed page undoes the pull-up's increment. For example, if page
                    // 3 comes back empty, pageIndex returns to 2 and the next pull-up asks for 3
                    // again. On a reset list (totalCount 0) the empty-content view replaces the
                    // list.
                    if(pageIndex>1)  pageIndex--;
                    if(totalCount==0){
                        ((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE); //设置空数据
                        listview.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    // A record page that arrives after the user switched to the interview tab is
                    // dropped, so it never lands in the wrong list.
                    if(flag==1){
                        array = (JSONArray) msg.obj;
                        dolist(recordListItems);
                    }
                    break;
                case 2:
                    if(flag==2){
                        array = (JSONArray) msg.obj;
                        dolist(interviewListItems);
                    }
                    break;
            }
        }
    };


    private LinkedList<HashMap<String, String>> recordListItems = new LinkedList<HashMap<String, String>>();
    private LinkedList<HashMap<String, String>> interviewListItems = new LinkedList<HashMap<String, String>>();

    /**
     * The page handed over by the handler; dolist reads it on the main thread.
     */
    private JSONArray array;
    /**
     * Turns each JSON object of array into a row map and appends it to the given tab's list, then
     * shows the list and hides the empty-content view.
     */
    private void dolist(LinkedList<HashMap<String, String>> mListItems) {
        ((TextView)findViewById(R.id.nocontent)).setVisibility(View.GONE);
        listview.setVisibility(View.VISIBLE);

        for(int i =0;i<array.length();i++){
            HashMap<String, String> map = new HashMap<String, String>();
            // getString throws when a key is missing. The exception is only printed, and the row
            // is still appended with the keys read before the failure.
            try {
                JSONObject obj = array.getJSONObject(i);
                map.put("guid", obj.getString("recruitmentguid"));
                map.put("title", obj.getString("jobname"));
                map.put("applydate", obj.getString("createtime"));
                map.put("companyname", obj.getString("companyname"));
                if(flag==1){
                    // The string "0" maps to one label and every other value to the other.
                    String islook = obj.getString("islook");
                    if("0".equals(islook)){
                        islook = "未查看";
                    }else{
                        islook = "已查看";
                    }
                    map.put("islook", islook);

                    String education = obj.getString("education");
                    // Education codes "1" to "7" map to labels and an empty code maps to the 不限
                    // label. Any other value becomes an empty string.
                    switch (education){
                        case "":
                            education = "不限";
                            break;
                        case "1":
                            education = "高中";
                            break;
                        case "2":
                            education = "技校";
                            break;
                        case "3":
                            education = "中专";
                            break;
                        case "4":
                            education = "大专";
                            break;
                        case "5":
                            education = "本科";
                            break;
                        case "6":
                            education = "硕士";
                            break;
                        case "7":
                            education = "博士";
                            break;
                        default:
                            education = "";
                    }
                    map.put("education", education);
                    // The server's treatment field is stored under the salary key. Codes "1" to
                    // "9" map to ranges, empty maps to 不限, and anything else maps to empty.
                    String salary = obj.getString("treatment");
                    switch (salary){
                        case "":
                            salary = "不限";
                            break;
                        case "1":
                            salary = "1000元以下";
                            break;
                        case "2":
                            salary = "1000-2000元";
                            break;
                        case "3":
                            salary = "2000-3000元";
                            break;
                        case "4":
                            salary = "3000-5000元";
                            break;
                        case "5":
                            salary = "5000-8000元";
                            break;
                        case "6":
                            salary = "8000-12000元";
                            break;
                        case "7":
                            salary = "12000-20000元";
                            break;
                        case "8":
                            salary = "20000-25000元";
                            break;
                        case "9":
                            salary = "25000元以上";
                            break;
                        default:
                            salary = "";
                    }
                    map.put("salary", salary);
                }else{
                    // Interview rows carry only the remark besides the common fields, so education
                    // and salary are not set for them.
                    map.put("remark", obj.getString("remark"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mListItems.add(map);
        }

        // A zero totalCount marks the first page after a reset. The list size is recorded, and the
        // adapter is created once and attached. Because the adapter holds this same list object,
        // later clears and appends need only notifyDataSetChanged.
        if (totalCount == 0) {
            totalCount = mListItems.size();
            if(flag==1){
                if(recordAdapter==null){
                    recordAdapter =  new RecordAdapter(this,mListItems);
                }
                listview.setAdapter(recordAdapter);
            }else{
                if(interviewAdapter==null){
                    interviewAdapter = new InterviewAdapter(this,mListItems);
                }
                listview.setAdapter(interviewAdapter);
            }

        } else if (totalCount > 0 && totalCount < mListItems.size()) {
            if(flag==1){
                if(recordAdapter!=null)  recordAdapter.notifyDataSetChanged();
            }else{
                if(interviewAdapter!=null)  interviewAdapter.notifyDataSetChanged();
            }
        }
    }

    RecordAdapter recordAdapter;
    InterviewAdapter interviewAdapter;

    /**
     * listview数据适配
     */
    public class RecordAdapter extends BaseAdapter {
        private Context context;
        private LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
        public RecordAdapter(Context context,LinkedList<HashMap<String, String>> mListItems) {
            this.mListItems = mListItems;
            this.context = context;
        }
        @Override
        public int getCount() {
            return mListItems != null ? mListItems.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return mListItems != null ? mListItems.get(arg0) : null;
        }

        @Override
        public long getItemId(int arg0) {
            return mListItems != null ? arg0 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is inflated once per recycled view, and its TextViews are cached in
            // the tag for reuse.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.job_record_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.islook = (TextView) convertView.findViewById(R.id.islook);
                holder.companyname = (TextView) convertView.findViewById(R.id.companyname);
                holder.applydate = (TextView) convertView.findViewById(R.id.applydate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mListItems.get(position).get("title"));
            holder.islook.setText(mListItems.get(position).get("islook"));
            holder.companyname.setText(mListItems.get(position).get("companyname"));
            holder.applydate.setText(mListItems.get(position).get("applydate"));
            // The listener is replaced on each bind, so a recycled row opens the detail for its
            // current position. It passes the row's guid and the salary and education labels that
            // were mapped in dolist.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RecruitDetail.class);
                    intent.putExtra("guid", mListItems.get(position).get("guid"));
                    intent.putExtra("salary", mListItems.get(position).get("salary"));
                    intent.putExtra("education", mListItems.get(position).get("education"));
                    context.startActivity(intent);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView title,islook,companyname,applydate;
        }
    }

    /**
     * listview数据适配
     */
    public class InterviewAdapter extends BaseAdapter {
        private Context context;
        private LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
        public InterviewAdapter(Context context, LinkedList<HashMap<String, String>> mListItems) {
            this.mListItems = mListItems;
            this.context = context;
        }
        @Override
        public int getCount() {
            return mListItems != null ? mListItems.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return mListItems != null ? mListItems.get(arg0) : null;
        }

        @Override
        public long getItemId(int arg0) {
            return mListItems != null ? arg0 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.job_interview_invitation_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.companyname = (TextView) convertView.findViewById(R.id.companyname);
                holder.applydate = (TextView) convertView.findViewById(R.id.applydate);
                holder.remark = (TextView) convertView.findViewById(R.id.remark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mListItems.get(position).get("title"));
            holder.companyname.setText(mListItems.get(position).get("companyname"));
            holder.applydate.setText(mListItems.get(position).get("applydate"));
            holder.remark.setText(mListItems.get(position).get("remark"));
            return convertView;
        }

        private class ViewHolder {
            TextView title,companyname,applydate,remark;
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view){
        pageIndex++;
        if(flag==1){
            getRecord();
        }else{
            getInterview();
        }
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pageIndex = 1;
        totalCount = 0;
        if(flag==1){
            recordListItems.clear();
            if(recordAdapter!=null)  recordAdapter.notifyDataSetChanged();
            getRecord();
        }else{
            interviewListItems.clear();
            if(interviewAdapter!=null)  interviewAdapter.notifyDataSetChanged();
            getInterview();
        }
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }
}
