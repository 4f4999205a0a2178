/*
 * Lets the signed-in member edit their profile and upload a new avatar; onCreate fills the
 * hard-coded marital and job option lists, starts a background fetch of the income and education
 * lists, and wires the clickable rows. Option rows open a MyDialog over one list and its text
 * view; the save button reads the Global ids, the text fields and the preference login name into
 * one GET request. The avatar comes from the camera thumbnail or from a gallery pick followed by a
 * 1:1 crop, and is then posted as Base64. Worker threads report back through the handler, whose
 * message codes drive the lists, toasts and finishing.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.DeliveryProvince;
import com.garrotro.R;
import com.garrotro.findjob.MyDialog;
import com.garrotro.util.DatePickDialogUtil;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.PhotoZoomUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfo extends Activity implements View.OnClickListener{

	private HttpConn http = new HttpConn();
	private String addressCode;
	private String name;
	private Dialog dialog;
	private Bitmap bitmap;
	private JSONObject jsonObject;
	private JSONArray yuexin,xueli;
	/**
	 * Each list holds maps with "id" and "name" keys; xl and yx are filled from the server
	 * response, while hs and gz come from the static MarriageSearch arrays.
	 */
	LinkedList<HashMap<String,String>> mapList_xl,mapList_yx,mapList_gz,mapList_hs,mapList_xz;
	/**
	 * Stays at the int default 0 until the radio group reports a change, so an untouched form is
	 * saved with the same value as "girl".
	 */
	private int sex;
	private DisplayImageOptions options;
	/**
	 * Runs on the main thread; what 1 builds the server lists, 2 reports the save, and 4 reports
	 * the avatar upload, with "1" meaning success.
	 */
	Handler handler=new Handler(){
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
        		try {
					// Both arrays must be present in the category response, or the JSONException
					// leaves both lists unbuilt.
					yuexin=jsonObject.getJSONArray("job_xz");
					xueli=jsonObject.getJSONArray("job_xl");
					
					
					mapList_yx=new LinkedList<HashMap<String,String>>();
					for (int i = 0; i < yuexin.length(); i++) {
        				HashMap<String,String> map=new HashMap<String, String>();
        				map.put("id", yuexin.getJSONObject(i).getString("id"));
        				map.put("name", yuexin.getJSONObject(i).getString("name"));
        				mapList_yx.add(map);
        			}
					
					mapList_xl=new LinkedList<HashMap<String,String>>();
					for (int i = 0; i < xueli.length(); i++) {
        				HashMap<String,String> map=new HashMap<String, String>();
        				map.put("id", xueli.getJSONObject(i).getString("id"));
        				map.put("name", xueli.getJSONObject(i).getString("name"));
        				mapList_xl.add(map);
        			}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
    		case 2:
    			// The save endpoint signals success with the literal text "ok"; only then is the
    			// activity closed.
    			if("ok".equals(msg.obj)){
    				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
    				finish();
    			}else{
    				Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
    			}
    			break;
    		case 3:
    			initLayout();
    		case 4:
    			if("1".equals(msg.obj)){
    				Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
    			}
    			break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_edituserinfo);
		// Clears the shared selection ids so choices left from an earlier screen are not saved; an
		// id still null at save time is sent as the text "null".
		Global.xz_id = Global.gz_id = Global.hs_id = Global.xl_id = null;
		// The stored login name identifies the member in both the save and the upload requests,
		// with "" when none is stored.
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		setData();
		findShuXing();
		initLayout();
	}
	
	private void setData(){
		mapList_hs = new LinkedList<HashMap<String,String>>();
		// Index 0 of each source array is skipped: an array of four entries gives three maps with
		// ids 0..2 holding entries 1..3.
		for (int i = 0; i < MarriageSearch.hunshi.length-1; i++) {
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("id",i+"" );
			map.put("name", MarriageSearch.hunshi[i+1]);
			mapList_hs.add(map);
		}
		mapList_gz = new LinkedList<HashMap<String,String>>();
		for (int i = 0; i < MarriageSearch.gongzuo.length-1; i++) {
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("id",i+"" );
			map.put("name", MarriageSearch.gongzuo[i+1]);
			mapList_gz.add(map);
		}
	}
	
	/**
	 * Fills name and height from the launching intent, sets up image loading for the avatar, and
	 * attaches this activity as click listener for every editable row.
	 */
	private void initLayout(){
		if (!"".equals(getIntent().getStringExtra("name"))) {
			((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
		}
		if (!"".equals(getIntent().getStringExtra("height"))) {
			((TextView) findViewById(R.id.height)).setText(getIntent().getStringExtra("height"));
		}
		
		//初始化 ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY-2)
		.denyCacheImageMultipleSizesInMemory()
		.build();
		// Configures the shared ImageLoader with three worker threads at priority NORM_PRIORITY-2
		// (3); the display options show pic1 while loading, for an empty path and on failure.
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnLoading(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1).showImageOnFail(R.drawable.pic1)
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		// The "userhead" extra is a relative path that is appended to the site host.
		if(!"".equals(getIntent().getStringExtra("userhead"))){
			ImageLoader.getInstance().displayImage("http://www.matchmaker.example"+getIntent().getStringExtra("userhead"), (ImageView) findViewById(R.id.userhead), options);
		}
		
		RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button to the sex code sent on save: boy is 1, girl is 0.
				int radioButtonId = group.getCheckedRadioButtonId();
				if(R.id.boy == radioButtonId){
					sex = 1;
				}
				if(R.id.girl == radioButtonId){
					sex = 0;
				}
			}
		});
		
		//onclick
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.choose_addres).setOnClickListener(this);
		findViewById(R.id.choose_xueli).setOnClickListener(this);
		findViewById(R.id.choose_yuexin).setOnClickListener(this);
		findViewById(R.id.choose_birthday).setOnClickListener(this);
		findViewById(R.id.is_marriage).setOnClickListener(this);
		findViewById(R.id.choose_job).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.userhead).setOnClickListener(this);
		
	}
	
	/**
	 * Fetches the job category lists off the main thread and stores the parsed object in
	 * jsonObject before posting what 1, so the handler reads a fully parsed value.
	 */
	private void findShuXing(){
		new Thread(){
			@Override
			public void run() {
				Message message=Message.obtain();
				try {
					StringBuffer result=http.getArray1("/api/mobile/job/jobCategory.ashx?showtype=0");
					
					// A bare "{}" reply counts as no data; what 0 has no handler case, so the two
					// lists stay null.
					if (!"{}".equals(result.toString())&&result.toString()!=null) {
						jsonObject = new JSONObject(result.toString());
						message.what=1;		
					}else {
						message.what=0;
					}
					
				} catch (JSONException e) {
					message.what=0;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code first: RESULT_OK covers the three avatar steps, and the
		// custom code 1 comes from the address picker.
		switch (resultCode) {
		case RESULT_OK:
			if(requestCode == 1){
				// Request 1 is the camera, which returns only a small thumbnail in the "data"
				// extra.
				bitmap = (Bitmap) data.getParcelableExtra("data");
				if(bitmap != null){
      				((ImageView) findViewById(R.id.userhead)).setImageBitmap(bitmap);
      				postData();
      			}
			}else if(requestCode == 2){
				// Request 2 is a gallery pick; its URI goes to the crop screen, which answers as
				// request 3.
				startPhotoZoom(data.getData());
      		}else if(requestCode == 3){
      			if (data != null)  {  
                    Bundle extras = data.getExtras();  
                    if (extras != null) {  
                    	// The crop screen returns the cropped bitmap in the "data" extra because
                    	// startPhotoZoom asks for return-data.
                    	bitmap = (Bitmap) extras.getParcelable("data");  
                    }  
                }
      			if(bitmap != null){
      				((ImageView) findViewById(R.id.userhead)).setImageBitmap(bitmap);
      				postData();
      			}
      		}
			break;
		// The address picker returns its display text as "name" and its code as "addressCode"; the
		// code is kept in addressCode.
		case 1:
			String address = data.getStringExtra("name");
			addressCode = data.getStringExtra("addressCode");
			((TextView) findViewById(R.id.addres)).setText(address);
			break;
		}
	}
	
	/**
	 * Compresses the current bitmap and posts it as form data on a worker thread, then reports the
	 * server's "tip" value as what 4.
	 */
	private void postData(){
		new Thread(){
			public void run() {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					// Base64 DEFAULT inserts line breaks; each '+' is escaped as %2B so form
					// decoding does not turn it into a space.
					StringBuffer result = http.postArray1("/api/main/member/uploadpicm.ashx","originalimage=" + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replace("+", "%2B") + "&memloginid="+name);
					Message msg = new Message();
					JSONObject jsonObject = new JSONObject(result.toString());
					msg.obj = jsonObject.getString("tip");
					msg.what = 4;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// An empty what 4 has a null obj, which the handler treats as a failed upload.
					handler.sendEmptyMessage(4);
				}
			};
		}.start();
	}
	
	/**
	 * Launches the system crop action for a square 200x200 result, which comes back as request 3.
	 */
	public void startPhotoZoom(Uri uri) {  
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
			return;
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		// From KitKat on, the picked URI is turned into a file path by PhotoZoomUtil and passed to
		// the crop action as a file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String url = PhotoZoomUtil.getPath(this, uri);
			intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
		}else{
			intent.setDataAndType(uri, "image/*");
		}
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        //裁剪图片的尺寸  
        intent.putExtra("outputX", 200);  
        intent.putExtra("outputY", 200);  
        //发送数据  
        intent.putExtra("return-data", true);  
        
        startActivityForResult(intent, 3);  
    }  

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save:
			new Thread(){
				@Override
				public void run() {
					Message msg = Message.obtain();
					// Name and height go through Uri.encode; address and birthday are appended as
					// displayed, and every partner field is sent empty.
					StringBuffer result = http.getArray1("/Api/Mobile/UpdateMenberInfo.ashx?photo=&sex="+sex+"&name="+Uri.encode(((EditText) findViewById(R.id.name)).getText().toString())+"&MonthlyIncome="+Global.xz_id+"&Address="+((TextView) findViewById(R.id.addres)).getText().toString()+
							"&WorkingStatus="+Global.gz_id+"&Maritalstatus="+Global.hs_id+"&heigth="+ 
							Uri.encode(((EditText) findViewById(R.id.height)).getText().toString())+"&EducationalBackground="+Global.xl_id+"&Birthday="+((TextView) findViewById(R.id.birthday)).getText().toString().replace("年", "-").replace("月", "-").replace("日", "")+
							"&MemLoginID="+name+"&PartnerAge=&PartnerHeight=&PartnerCity=&PartnerEducationalBackground=&PartnerMaritalstatus=&PartnerMonthlyIncome=&Memo=&type=updategeren");
							
					// The raw reply text becomes the message object, which case 2 compares against
					// "ok".
					msg.obj = result.toString();
					msg.what = 2;
					handler.sendMessage(msg);
				};
			}.start();
			break;
		case R.id.choose_xueli://学历
			
				// The final argument names the selection key, matching one of the Global ids that
				// save reads.
				final MyDialog pd_xl=new MyDialog(this,R.style.dialog,mapList_xl,(TextView) findViewById(R.id.xueli),"xl_id");
				pd_xl.show();
			
			break;
		case R.id.choose_yuexin:
			
				final MyDialog pd_yx=new MyDialog(this,R.style.dialog,mapList_yx,(TextView) findViewById(R.id.yuexin),"xz_id");
				pd_yx.show();
			
			break;
		case R.id.choose_birthday:
			// The date picker starts on today's date, formatted in the same pattern that save
			// later converts.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
	        String date = sdf.format(new Date()); 
	        DatePickDialogUtil datePickDialogUtil = new DatePickDialogUtil(this,date);  
	        datePickDialogUtil.dateTimePicKDialog((TextView) findViewById(R.id.birthday));
			break;
		case R.id.choose_addres:
			Intent intent = new Intent(getApplicationContext(), DeliveryProvince.class);
        	// Started with request code 0; its result is matched by the custom result code 1 in
        	// onActivityResult.
        	startActivityForResult(intent, 0);
			break;
		case R.id.choose_job:
			final MyDialog pd_gz=new MyDialog(this,R.style.dialog,mapList_gz,(TextView) findViewById(R.id.job),"gz_id");
			pd_gz.show();
			break;
		case R.id.is_marriage:
			final MyDialog pd_hs=new MyDialog(this,R.style.dialog,mapList_hs,(TextView) findViewById(R.id.marriage),"hs_id");
			pd_hs.show();
			break;
		case R.id.userhead:
			// Builds a three-choice dialog: take photo, pick photo, or cancel; each choice
			// dismisses it first.
			dialog = new Dialog(this, R.style.dialog);  
			dialog.setContentView(R.layout.dialog_userhead2);  
			dialog.getWindow().setGravity(Gravity.CENTER);  
			dialog.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, 1);
				}
			});
			TextView btn_pick_photo = (TextView) dialog.findViewById(R.id.btn_pick_photo);
			btn_pick_photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						// The pick action throws ActivityNotFoundException when no app can supply
						// an image, which shows a toast instead.
						startActivityForResult(intent, 2);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(EditUserInfo.this,"未找到照片", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			//取消选择照片
			dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}
}
