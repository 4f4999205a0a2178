/*
 * Collects a job-seeker's resume in a form and posts it to the server. On creation, two worker
 * threads download the option lists. Salary, education and experience come from one JSON object,
 * and job categories from one JSON array. The parsed JSON goes to the main-thread handler through
 * message codes 0 to 3, and the handler turns it into id/name map lists for the picker dialogs.
 * The area comes back from a separate province-picking activity, the birthday from a date dialog,
 * and submitting validates every field in a fixed order before addResume posts the form on a
 * worker thread and reports the server's state through codes 4 and 5.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.DeliveryProvince;
import com.garrotro.R;
import com.garrotro.util.DatePickDialogUtil;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAddResume extends Activity {
    /**
     * One HTTP helper shared by all three worker threads started here: the two lookups and the
     * submit.
     */
    private HttpConn httpget = new HttpConn();
    RadioGroup group;
    EditText title_et, name_et, mobile_et, introduce_et;
    TextView area_tv, birthday_tv, xz_tv, xl_tv, jy_tv, zy_tv;
    /**
     * Plain-text values copied from the form at submit time. sex starts at its default literal and
     * is replaced only when the radio group reports a change, so an untouched group submits the
     * default. area_id is the only one filled from onActivityResult rather than from a view.
     */
    String area, area_id, birthday, xz, xl, jy, zy, introduce, title, name,
            sex = "男", mobile,username;
    /**
     * jsonArray is written by the category thread before it sends code 3. The other three are
     * filled inside the handler from jsonObject. Data crosses from worker to main thread by
     * setting the field first and sending the message after.
     */
    private JSONArray jsonArray, jsonArray1, jsonArray2, jsonArray3;
    /**
     * Option lists whose entries are maps with "id" and "name" keys. Each stays null until the
     * handler has processed its success message, so a picker opened before then is given a null
     * list.
     */
    LinkedList<HashMap<String, String>> mapList_xz, mapList_zy, mapList_xl,
            mapList_jy;
    /**
     * Progress dialog created by addResume. The handler dismisses it on every message, and
     * onDestroy dismisses it so a dialog still showing does not outlive the activity's window.
     */
    private Dialog pBar;
    /**
     * Parsed submit response, set on the submit thread and read by handler case 4.
     */
    private JSONObject obj;
    /**
     * Parsed attribute response, set on the attribute thread and read by handler case 1.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_add_resume);
        initLayout();
        // The two lookups run on separate threads and can finish in either order; each message
        // fills only its own lists.
        findShuXing();// 获取属性
        findZhiye();// 获取职业
    }

    @Override
    protected void onDestroy() {
        // pBar is null until the first submit, hence the check.
        if (pBar != null) {
            pBar.dismiss();
        }
        super.onDestroy();
    }

    public void initLayout() {
        group = (RadioGroup) findViewById(R.id.radioGroup);
        // Fires after the checked button changes; it looks up the newly checked button by id and
        // stores its label text as the sex value sent to the server.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                int radioButtonId = arg0.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) JobAddResume.this
                        .findViewById(radioButtonId);
                rb.setChecked(true);
                sex = rb.getText().toString();
            }
        });

        // One shared listener dispatches on the view id for back, every picker and the submit
        // button.
        findViewById(R.id.back).setOnClickListener(mylistener);
        title_et = (EditText) findViewById(R.id.title_et);
        name_et = (EditText) findViewById(R.id.name_et);
        mobile_et = (EditText) findViewById(R.id.mobile_et);
        introduce_et = (EditText) findViewById(R.id.introduce_et);
        birthday_tv = (TextView) findViewById(R.id.birthday_et);
        birthday_tv.setOnClickListener(mylistener);
        xz_tv = (TextView) findViewById(R.id.salary_et);
        xl_tv = (TextView) findViewById(R.id.degree_et);
        jy_tv = (TextView) findViewById(R.id.years_et);
        zy_tv = (TextView) findViewById(R.id.category_et);
        area_tv = (TextView) findViewById(R.id.area_et);
        xl_tv.setOnClickListener(mylistener);
        jy_tv.setOnClickListener(mylistener);
        xz_tv.setOnClickListener(mylistener);
        zy_tv.setOnClickListener(mylistener);
        zy_tv.setOnClickListener(mylistener);
        area_tv.setOnClickListener(mylistener);
        findViewById(R.id.sub_resume).setOnClickListener(mylistener);
    }

    /**
     * Picker cases open a MyDialog with the matching option list, the text view it belongs to and
     * a key string. The keys "xl_id", "jy_id", "xz_id" and "zy_id" match the names of the Global
     * fields that addResume sends as ids.
     */
    View.OnClickListener mylistener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            MyDialog pd_xl;
            switch (view.getId()) {
                case R.id.back:
                    JobAddResume.this.finish();
                    break;
                case R.id.degree_et:
                    pd_xl = new MyDialog(JobAddResume.this, R.style.dialog,
                            mapList_xl, xl_tv, "xl_id");
                    pd_xl.show();
                    break;

                case R.id.years_et:
                    MyDialog pd_jy = new MyDialog(JobAddResume.this,
                            R.style.dialog, mapList_jy, jy_tv, "jy_id");
                    pd_jy.show();

                    break;

                case R.id.salary_et:
                    MyDialog pd_xz = new MyDialog(JobAddResume.this,
                            R.style.dialog, mapList_xz, xz_tv, "xz_id");
                    pd_xz.show();

                    break;

                case R.id.category_et:
                    MyDialog pd_qz = new MyDialog(JobAddResume.this,
                            R.style.dialog, mapList_zy, zy_tv, "zy_id");
                    pd_qz.show();
                    break;

                // The area is chosen in DeliveryProvince with request code 0, and the choice
                // arrives in onActivityResult.
                case R.id.area_et:
                    Intent intent = new Intent(getApplicationContext(),
                            DeliveryProvince.class);
                    startActivityForResult(intent, 0);
                    break;

                case R.id.birthday_et:
                    // 获取系统当前日期
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    // Today's date in the year-month-day pattern, with month and day padded to two
                    // digits, is the dialog's starting value. The dialog is given birthday_tv,
                    // whose text submission later reads as the birthday.
                    String today = sdf.format(new Date());
                    LogUtils.log("dateStr: " + today);
                    DatePickDialogUtil datePicUtil = new DatePickDialogUtil(
                            JobAddResume.this, today);
                    datePicUtil.dateTimePicKDialog(birthday_tv);
                    break;

                case R.id.sub_resume:
                    // Values are read from the views at click time, so text corrected after a
                    // failed attempt is picked up on the next tap.
                    title = title_et.getText().toString();
                    name = name_et.getText().toString();
                    mobile = mobile_et.getText().toString();
                    introduce = introduce_et.getText().toString();
                    birthday = birthday_tv.getText().toString();
                    // xz, xl, jy and zy hold only the displayed labels. They are used for the
                    // emptiness checks, but the request sends the Global ids instead.
                    xz = xz_tv.getText().toString();
                    xl = xl_tv.getText().toString();
                    jy = jy_tv.getText().toString();
                    zy = zy_tv.getText().toString();
                    area = area_tv.getText().toString();
                    // !"".endsWith(x) is true only when x is non-empty, because the empty string
                    // ends with no string other than "". So "".endsWith("abc") is false and "abc"
                    // passes, while "".endsWith("") is true and an empty field fails. The checks
                    // run in a fixed order, and the first failure shows its toast and stops, so
                    // one message appears per tap.
                    if (!"".endsWith(title) && title != null) {
                        if (!"".endsWith(name) && name != null) {
                            // Beyond being non-empty, the name must pass Global.isChEnNum, and the
                            // mobile number further down must pass Global.isMobileNO.
                            if (Global.isChEnNum(name)) {
                                if (!"".endsWith(birthday)
                                        && birthday != null) {
                                    if (!"".endsWith(xl) && xl != null) {
                                        if (!"".endsWith(jy) && jy != null) {
                                            if (!"".endsWith(mobile)
                                                    && mobile != null) {
                                                if (Global.isMobileNO(mobile)) {
                                                    if (!"".endsWith(xz)
                                                            && xz != null) {
                                                        if (!"".endsWith(zy)
                                                                && zy != null) {
                                                            if (!"".endsWith(area)
                                                                    && area != null) {
                                                                if (!"".endsWith(introduce)
                                                                        && introduce != null) {
                                                                    // Reached only when all twelve checks pass.
                                                                    addResume();
                                                                } else {
                                                                    Toast.makeText(
                                                                            getApplicationContext(),
                                                                            "请填写自我介绍",
                                                                            Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            } else {
                                                                Toast.makeText(
                                                                        getApplicationContext(),
                                                                        "请填写求职区域",
                                                                        Toast.LENGTH_SHORT)
                                                                        .show();
                                                            }
                                                        } else {
                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    "请填写职位类别",
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                    } else {
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                "请填写期望薪资",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "手机号码格式错误",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        "请填写手机号码",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    "请填写工作年限",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                "请填写最高学历", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "请填写出生日期", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "姓名格式错误", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "请填写姓名",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "请填写标题",
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };

    /**
     * 处理地区选择页面的返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.log("resultCode: " + resultCode);
        // Only result code 1 is handled, and the request code is not checked. Any other result
        // leaves area_tv and area_id unchanged.
        switch (resultCode) {
            case 1:
                String name = intent.getStringExtra("name");
                // area_id is kept for the jobregion parameter, while the visible name goes into
                // area_tv and is re-read at submit.
                area_id = intent.getStringExtra("addressCode");
                LogUtils.log("area_id: " + area_id);

                area_tv.setText(name);
                break;
        }
    }

    private void findShuXing() { // 获取职位属性
        // The network call runs off the main thread; its outcome reaches the UI only through
        // handler messages.
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                try {
                    StringBuffer result = httpget
                            .getArray1("/api/mobile/job/jobCategory.ashx?showtype=0");
                    // An empty object "{}" counts as failure (code 0). Otherwise the body is
                    // parsed into jsonObject before code 1 is sent, so the handler sees the parsed
                    // value.
                    if ("{}".equals(result.toString())
                            || result.toString() == null) {
                        msg.what = 0;
                    } else {
                        jsonObject = new JSONObject(result.toString());// 利用返回的字符串构造出可操作的json对象
                        msg.what = 1;
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is also reported as code 0.
                    msg.what = 0;
                    e.printStackTrace();
                }
                handler.sendMessage(msg);// 将msg发送到handler，由其进行处理显示数据
            }
        }.start();
    }

    private void findZhiye() { // 获取职位类别
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                try {
                    StringBuffer result = httpget
                            .getArray1("/api/mobile/job/jobcategory.ashx?showtype=1&fatherid=0");
                    // Here the empty marker is "[]" because this endpoint returns an array;
                    // success is code 3 and failure code 2.
                    if ("[]".equals(result.toString())
                            || result.toString() == null) {
                        msg.what = 2;
                    } else {
                        jsonArray = new JSONArray(result.toString());// 利用返回的字符串构造出可操作的json数组
                        msg.what = 3;
                    }
                } catch (JSONException e) {
                    msg.what = 2;
                    e.printStackTrace();
                }
                handler.sendMessage(msg);// 将msg发送到handler，由其进行处理显示数据
            }
        }.start();
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to that
     * looper. handleMessage therefore runs where touching views and lists is allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every message, so a lookup message arriving during a submit also
            // closes the progress dialog.
            if (pBar != null) {
                pBar.dismiss();
            }
            switch (msg.what) {
                case 0:
                    LogUtils.log("获取属性失败");
                    break;
                case 1:
                    try {
                        // If any of the three arrays is missing, getJSONArray throws before any
                        // list is built. An element lacking "id" or "name" leaves that list partly
                        // filled and the later lists null.
                        jsonArray1 = jsonObject.getJSONArray("job_xz");
                        jsonArray2 = jsonObject.getJSONArray("job_xl");
                        jsonArray3 = jsonObject.getJSONArray("job_jy");
                        mapList_xz = new LinkedList<HashMap<String, String>>();
                        // Each element becomes a fresh map holding only its id and name strings,
                        // added in server order; for example {"id":"3","name":"n"} becomes a map
                        // with id "3" and name "n".
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonArray1.getJSONObject(i)
                                    .getString("id"));
                            map.put("name", jsonArray1.getJSONObject(i)
                                    .getString("name"));
                            mapList_xz.add(map);
                        }
                        mapList_xl = new LinkedList<HashMap<String, String>>();
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonArray2.getJSONObject(i)
                                    .getString("id"));
                            map.put("name", jsonArray2.getJSONObject(i)
                                    .getString("name"));
                            mapList_xl.add(map);
                        }
                        mapList_jy = new LinkedList<HashMap<String, String>>();
                        for (int i = 0; i < jsonArray3.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonArray3.getJSONObject(i)
                                    .getString("id"));
                            map.put("name", jsonArray3.getJSONObject(i)
                                    .getString("name"));
                            mapList_jy.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    LogUtils.log("获取职业类别失败");
                    break;
                case 3:
                    try {
                        // Same id/name conversion for the category array into mapList_zy.
                        mapList_zy = new LinkedList<HashMap<String, String>>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonArray.getJSONObject(i).getString(
                                    "id"));
                            map.put("name", jsonArray.getJSONObject(i)
                                    .getString("name"));
                            mapList_zy.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 4:
                    try {
                        // The response's "state" decides the outcome. "ok" closes the form,
                        // "error" and "norepeat" keep it open with a toast, and any other state
                        // shows nothing.
                        String state = obj.getString("state");
                        if ("ok".equals(state)) {
                            Toast.makeText(getApplicationContext(),
                                    "恭喜您，发布成功，等待相关人员审核", Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        } else if ("error".equals(state)) {
                            Toast.makeText(getApplicationContext(), "发布失败",
                                    Toast.LENGTH_SHORT).show();
                        } else if ("norepeat".equals(state)) {
                            Toast.makeText(getApplicationContext(), "该简历已发布",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A response without a "state" key lands here and shows nothing.
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    // Code 5 means the response was "{}" or not parseable as a JSON object.
                    Toast.makeText(getApplicationContext(), "系统错误，无法发布简历",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Must be called on the main thread, since it shows the progress dialog before starting the
     * request thread. It sends the fields captured by the submit click.
     */
    public void addResume() {
        pBar = new Dialog(JobAddResume.this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
        SharedPreferences sharedPref_user = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        // The user id comes from default shared preferences; with no stored username, an empty mid
        // is sent.
        username = sharedPref_user.getString("username", "");
        new Thread() {
            public void run() {
                // The body is key=value pairs joined by & with each value URL-encoded. jobregion
                // joins label and code: area "A" with area_id "12" becomes "A|12", sent as
                // "A%7C12".
                StringBuffer result = httpget.postArray1(
                        "/api/mobile/job/jobadd.ashx",
                        "showtype=0&mid=" + encode(username) + "&title=" + encode(title)
                                + "&name=" + encode(name) + "&sex=" + encode(sex)
                                + "&borndate=" + encode(birthday) + "&highedu="
                                + encode(Global.xl_id) + "&worktime=" + encode(Global.jy_id)
                                + "&mobile=" + encode(mobile) + "&salaryexp="
                                + encode(Global.xz_id) + "&jobcategory="
                                + encode(Global.zy_id) + "&jobregion=" + encode(area + "|"
                                + area_id) + "&selfintr=" + encode(introduce));
                Message msg = Message.obtain();
                LogUtils.log("result.toString(): " + result.toString());
                // An empty object gives code 5. Otherwise a successful parse hands obj to the
                // handler as code 4, and a parse failure is also code 5.
                if ("{}".equals(result.toString())) {
                    msg.what = 5;
                } else {
                    try {
                        obj = new JSONObject(result.toString());
                        if (obj != null) {
                            msg.what = 4;
                        } else {
                            msg.what = 5;
                        }
                    } catch (JSONException e) {
                        msg.what = 5;
                    }
                }

                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Form-URL-encodes with UTF-8, so spaces become "+" and reserved characters become percent
     * escapes; "a b|c" turns into "a+b%7Cc". String.valueOf turns null into "null". UTF-8 is a
     * required charset on Java platforms, so the checked exception is rethrown unchecked instead
     * of being handled.
     */
    private static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
