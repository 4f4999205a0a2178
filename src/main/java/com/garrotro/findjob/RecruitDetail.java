/*
 * Shows one job posting and its company. getInfo reads a guid from the launching Intent, fetches
 * two JSON records on a worker thread and posts a result code to handler, which fills the views on
 * the main thread. The shared field obj first holds the posting; isHaveResume later replaces it
 * with the resume-check reply, which handler's code 2 reads. have_data gates the map, resume and
 * call buttons, and flag records which of the two tabs is showing.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.Overlay2;
import com.garrotro.R;
import com.garrotro.UserLogin;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.MyAlertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业招聘详细信息页面
 */
public class RecruitDetail extends Activity {
/**
 * One HttpConn instance is shared by the loading, browse-count and resume-check threads.
 */
private HttpConn httpget=new HttpConn();
/**
 * Holds the first posting record from the showtype=0 request until isHaveResume overwrites it with
 * the resume-check object.
 */
private JSONObject obj;
/**
 * Record from the showtype=1 request; only its welfare and dimensions values are shown.
 */
private JSONObject obj1;
/**
 * Replaced on each getInfo or isHaveResume call, so onDestroy only dismisses the most recent
 * dialog.
 */
private Dialog pBar;
/**
 * salary and education come only from the Intent and are displayed as passed, not fetched.
 */
String guid,salary,education;
//职位信息
String company,mobile,address,companymid,longitude,latitude;
/**
 * One button with two roles; its label text decides whether a tap submits a resume or opens the
 * map.
 */
TextView resume_map,company_detail_tv,job_detail_tv;
/**
 * Tab indicator, sized in initLayout and slid between the tabs.
 */
ImageView red_line;
//用户账号
String username;
/**
 * This starts false, so the map, resume and call buttons do nothing until the record has loaded.
 */
boolean have_data=false;
/**
 * 1 means the job tab is current and 2 the company tab; it starts at 1 because the job tab shows
 * first.
 */
int flag=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_recruit_detail);
		initLayout();
		// getInfo must run before addBrowseNum, because it sets the guid that the browse-count
		// request appends.
		getInfo();
		//添加浏览次数
		addBrowseNum();
	}

	@Override
	protected void onDestroy() {
		// Keeps a progress dialog from outliving the activity window.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * 初始化各个控件
	 */
	public void initLayout(){
		findViewById(R.id.back).setOnClickListener(mylistener);
		findViewById(R.id.job_detail).setOnClickListener(mylistener);
		findViewById(R.id.company_detail).setOnClickListener(mylistener);
		resume_map=(TextView)findViewById(R.id.resume_map);
		resume_map.setOnClickListener(mylistener);
		findViewById(R.id.call).setOnClickListener(mylistener);
		job_detail_tv=(TextView)findViewById(R.id.job_detail_tv);
		company_detail_tv=(TextView)findViewById(R.id.company_detail_tv);
		red_line=(ImageView)findViewById(R.id.red_line);
		ViewGroup.LayoutParams params=red_line.getLayoutParams();
		// Half the screen width, the same distance the tab animations move the line, so on a 1080
		// px screen the line is 540 px wide and slides 540 px.
		params.width=(int) (Global.SCREEN_WIDTH*0.5);
		red_line.setLayoutParams(params);
	}
	/**
	 * 获取招聘信息
	 */
	public void getInfo(){
		//进度条
		pBar=new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		SharedPreferences preferences = PreferenceManager.
				getDefaultSharedPreferences(getApplicationContext());
		// Empty when no user is stored; isHaveResume sends it as the mid parameter.
		username=preferences.getString("username","");
		
		guid=getIntent().getStringExtra("guid");
		salary=getIntent().getStringExtra("salary");
		education=getIntent().getStringExtra("education");
		// The fetch is skipped only when all three extras are absent; if any one is present, the
		// request runs with guid appended as it is.
		if(guid==null&&salary==null&&education==null){
			Message msg=Message.obtain();
			msg.what=0;
			handler.sendMessage(msg);
		}else{
			new Thread(){
				public void run(){
					// The showtype=0 reply is a JSON array, and "[]" is treated as a posting that
					// does not exist.
					StringBuffer result=httpget.getArray1("/Api/Mobile/job/joblist.ashx?showtype=0&guid="+guid);
					Message msg=Message.obtain();
					try{
						if("[]".equals(result.toString())){
							msg.what=0;
						}else{
						// Only the first array element is used; an empty array or a non-object
						// element throws JSONException, which ends in code 0.
						obj=new JSONArray(result.toString()).getJSONObject(0);
						if(obj!=null){
							// The second request uses the same guid and fills obj1; the page is
							// marked loaded only if both requests parse.
							result=httpget.getArray1("/Api/Mobile/job/joblist.ashx?showtype=1&guid="+guid);
							obj1=new JSONArray(result.toString()).getJSONObject(0);
							if(obj1!=null){
								msg.what=1;
							}else{
								msg.what=0;
							}
						}else{
							msg.what=0;
						}
						}
					}catch(JSONException e){
						msg.what=0;
					}
					// The Handler is created with the activity, so handleMessage runs on the main
					// thread where views may be touched.
					handler.sendMessage(msg);
				}
			}.start();
		}
	}
	/**
	 * 添加浏览次数
	 */
	public void addBrowseNum(){
		new Thread(){
			public void run(){
				// The reply is ignored; the request only increments the posting's browse count.
				httpget.getArray1("/Api/Mobile/job/jobrecord.ashx?showtype=5&zpguid="+guid);
			}
		}.start();
	}
	/**
	 * Result codes are 0 for no posting, 1 for a loaded posting, 2 for a resume-check reply and 3
	 * for a failed resume check.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Runs for every code, closing whichever dialog getInfo or isHaveResume opened.
			pBar.dismiss();
			switch (msg.what){
			case 0:
				have_data=false;
				pBar.dismiss();
				// Both tab scroll views are hidden so only the empty notice shows.
				findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.scrollView2).setVisibility(View.GONE);
				break;
			case 1:
				have_data=true;
				pBar.dismiss();
				((TextView)findViewById(R.id.nocontent)).setVisibility(View.GONE);
				try {
					//企业的用户名,投简历时传给简历页面
					companymid=obj.getString("memloginid1");
					longitude=obj.getString("longitude1");
					latitude=obj.getString("latitude1");
					((TextView)findViewById(R.id.recruit_title)).setText(obj.getString("jobname"));
					((TextView)findViewById(R.id.date)).setText("更新时间 "+obj.getString("audittime"));
					((TextView)findViewById(R.id.browse_quantity)).setText(obj.getString("browsecount")+"浏览");
					// When salary is null or empty, the layout's default text stays.
					if(salary!=null&&salary.length()>0){
					((TextView)findViewById(R.id.salary)).setText(salary);
					}
					company=obj.getString("companyname");
					((TextView)findViewById(R.id.company)).setText(company);
					//地址商圈
					((TextView)findViewById(R.id.area)).setText(obj.getString("address"));
					//学历
					((TextView)findViewById(R.id.education)).setText(education);
					//年限
					((TextView)findViewById(R.id.years)).setText(obj.getString("gender"));
					//福利
					((TextView)findViewById(R.id.lure)).setText(obj1.getString("welfare"));
					// The description arrives HTML-escaped, so the first fromHtml turns
					// "&lt;b&gt;x&lt;/b&gt;" into the text "<b>x</b>" and the second renders it as
					// bold x.
					String jobdescription=obj.getString("jobdescription");
					//描述内容为转义后的html,需解析两次
					Spanned myhtml=Html.fromHtml(Html.fromHtml(jobdescription).toString());
					((TextView)findViewById(R.id.description)).setText(myhtml);
					
					// Kept in a field because the call button and the map Intent also use it.
					mobile=obj.getString("telephone1");
					//电话
					((TextView)findViewById(R.id.mobile2)).setText(mobile);
					//联系人
					((TextView)findViewById(R.id.linkman2)).setText(obj.getString("contacts1"));
					
					address=obj.getString("companyaddress");
					((TextView)findViewById(R.id.address)).setText(address);
					
					((TextView)findViewById(R.id.company_title)).setText(obj.getString("companyname"));
					
					// Drops the part after the last "|", so "A|B|C" becomes "A|B"; an empty value
					// leaves the view untouched.
					String job_catgory=obj.getString("jobfullcode");
					if(job_catgory!=null&&job_catgory.length()>0){
					if(job_catgory.lastIndexOf("|")>=0){
					job_catgory=job_catgory.substring(0,job_catgory.lastIndexOf("|"));
					}
					((TextView)findViewById(R.id.job_catgory)).setText(job_catgory);
					}
					
					((TextView)findViewById(R.id.nature)).setText(obj.getString("companyproperty"));;
					((TextView)findViewById(R.id.size)).setText(obj1.getString("dimensions"));
					((TextView)findViewById(R.id.address2)).setText(obj.getString("companyaddress"));
					((TextView)findViewById(R.id.introduce)).setText(obj.getString("introduction"));
					
					((TextView)findViewById(R.id.mobile3)).setText(mobile);
					((TextView)findViewById(R.id.linkman3)).setText(obj.getString("contacts1"));
					//公共部分的联系人和电话
					((TextView)findViewById(R.id.linkman)).setText(obj.getString("contacts1"));
					((TextView)findViewById(R.id.mobile)).setText(mobile);
				} catch (JSONException e) {
					// A missing key stops filling at that field; views set before it keep their
					// values and have_data stays true.
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					// obj is now the resume-check reply; "true" opens MyResume with the posting
					// guid and company id, "false" prompts to create a resume, and any other value
					// does nothing.
					final String flag=obj.getString("state");
					if("true".equals(flag)){
						Intent intent=new Intent(RecruitDetail.this,MyResume.class);
						intent.putExtra("guid", guid);
						intent.putExtra("companymid",companymid);
						startActivity(intent);
					}else if("false".equals(flag)){
						MyAlertUtil.createResume(RecruitDetail.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "系统错误，无法判断当前用户下是是否存在简历",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * 判断当前用户下是否存在用户简历
	 */
	public void isHaveResume(){
		//进度条
		pBar=new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		
		new Thread(){
			public void run(){
				//获取我的简历
				StringBuffer result=httpget.getArray1("/Api/Mobile/job/jobrecord.ashx?showtype=0&mid="+username);
				Message msg=Message.obtain();
				// An empty object "{}" counts as a failed check and produces code 3.
				if("{}".equals(result.toString())){
					msg.what=3;
				}else{
					try {
						// Overwrites the posting record; the fields already copied from it in code
						// 1 are unaffected.
						obj=new JSONObject(result.toString());
						if(obj!=null){
							msg.what=2;
						}else{
							msg.what=3;
						}
					} catch (JSONException e) {
						msg.what=3;
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	View.OnClickListener mylistener=new View.OnClickListener() {
		public void onClick(final View v) {
			switch (v.getId()) {
			//返回
			case R.id.back:
				finish();
				break;
			//职位详情
			case R.id.job_detail:
				// Tapping the tab that is already current does nothing.
				if(flag==2){
					resume_map.setText("投简历");
					job_detail_tv.setTextColor(getResources().getColor(R.color.lightred2));
					company_detail_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
					// Slides the line from half width back to 0, and setFillAfter keeps it at the
					// end position.
					TranslateAnimation animation=new TranslateAnimation((int) (Global.SCREEN_WIDTH*0.5), 0, 0, 0);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					red_line.startAnimation(animation);
					flag=1;
					// Chooses between the job scroll view and the empty notice depending on
					// whether loading succeeded.
					if(have_data){
						findViewById(R.id.nocontent).setVisibility(View.GONE);
						findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
						findViewById(R.id.scrollView2).setVisibility(View.GONE);
					}else{
						findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
						findViewById(R.id.scrollView).setVisibility(View.GONE);
						findViewById(R.id.scrollView2).setVisibility(View.GONE);
					}
				}
				break;
			//企业信息
			case R.id.company_detail:
				if(flag==1){
					// The label change switches resume_map to its map role; the onClick check
					// compares this exact text.
					resume_map.setText("看地图");
					job_detail_tv.setTextColor(getResources().getColor(R.color.color_text_mid));
					company_detail_tv.setTextColor(getResources().getColor(R.color.lightred2));
					TranslateAnimation animation=new TranslateAnimation(0, (int) (Global.SCREEN_WIDTH*0.5), 0, 0);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					red_line.startAnimation(animation);
					flag=2;
					if(have_data){
						findViewById(R.id.nocontent).setVisibility(View.GONE);
						findViewById(R.id.scrollView).setVisibility(View.GONE);
						findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
						findViewById(R.id.scrollView).setVisibility(View.GONE);
						findViewById(R.id.scrollView2).setVisibility(View.GONE);
					}
				}
				break;
			case R.id.resume_map:
				if(have_data){
				// The role is chosen by label text, so the strings set in the tab handlers and
				// checked here must match.
				if("投简历".equals(resume_map.getText().toString())){
					LogUtils.log("投简历");
					//获取偏好设置
					SharedPreferences preferences=PreferenceManager.
							getDefaultSharedPreferences(getApplicationContext());
					//取出"islogin",默认为false
					boolean islogin=preferences.getBoolean("islogin",false);
					if(islogin){
						isHaveResume();
					}else{
						//如果没有登录,则跳转到登录页面
						Intent intent=new Intent(getApplicationContext(),UserLogin.class);
						// Passes a "job" extra to the login page.
						intent.putExtra("job", "job");
						startActivity(intent);	
					}
				}else{
					//看地图
				Intent intent=new Intent(RecruitDetail.this,Overlay2.class);						
				// Coordinates are passed on as the strings received from the server.
				intent.putExtra("Longitude", longitude);
				intent.putExtra("Latitude", latitude);
				intent.putExtra("company", company);
				intent.putExtra("mobile", mobile);
				intent.putExtra("address",address);
				startActivity(intent);
				}
			}
				break;
			//联系电话
			case R.id.call:
				if(have_data){
				// ACTION_DIAL opens the dialer with the number filled in, leaving the call to the
				// user.
				Intent intent=new Intent("android.intent.action.DIAL",
						Uri.parse("tel:"+mobile));
				startActivity(intent);
				}
				break;
			}
			
		}
	};
}
