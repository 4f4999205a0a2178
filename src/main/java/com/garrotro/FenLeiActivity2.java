/*
 * Shows the second-level categories of one top-level category. Each list row is a subcategory
 * title above a non-scrolling grid of its child categories, and tapping a grid cell opens
 * FenLeiList for that child. onCreate calls getView first, which shows the waiting dialog,
 * initializes the global ImageLoader, builds options and derives code from the "code" extra. It
 * then calls getData, whose AsyncTask fetches the JSON in the background. On the main thread the
 * task turns the JSON into list, ListViewNews rows each holding their GridViewNews children, and
 * binds MyAdapter. The order matters because getData's request uses code.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.bean.GridViewNews;
import com.garrotro.bean.ListViewNews;
import com.garrotro.util.HttpConn;
import com.garrotro.util.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenLeiActivity2 extends Activity {

	private HttpConn httpget = new HttpConn();
	private ArrayList<BaseAdapter> list_ada = new ArrayList<BaseAdapter>();
	private List<ListViewNews> list = new ArrayList<ListViewNews>();
	private ListView lv_fenlei_erji;
	private JSONArray ja;
	private String code;
	private MyAdapter adapter;
	/**
	 * Reassigned to a fresh ArrayList for each category, so every ListViewNews keeps its own child
	 * list even though this field ends up pointing at the last one.
	 */
	private List<GridViewNews> list1;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei_erji);
		getView();
		getData();

	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Created in getView, so it is null only if the activity is destroyed before getView ran;
	 * onDestroy checks for that.
	 */
	private Dialog pBar;

	private void getView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				FenLeiActivity2.this.finish();

			}
		});
		// 创建等待框
		pBar = new Dialog(FenLeiActivity2.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		// The waiting dialog is dismissed when the first list row is drawn, on an empty list, or on
		// a parse error.
		pBar.show();
		lv_fenlei_erji = (ListView) findViewById(R.id.lv_fenlei_erji);
		// 在使用ImageLoader之前初始化它
		// 这里设置ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
	
		// 初始化ImageLoader
		ImageLoader.getInstance().init(config);

		options = new DisplayImageOptions.Builder()

				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)// 设置图片在下载的时候显示的图片
				.showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic1)// 设置下载图片失败的时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();// 构建完成

		((TextView) findViewById(R.id.tv_text)).setText(getIntent()
				.getStringExtra("name"));
		// A code that starts with "#" carries the real code after its first underscore: "#x_12"
		// splits into ["#x", "12"], giving "12". With "#a_b_c", spStr[1] is "b".
		String sta = getIntent().getStringExtra("code");
		if (sta.startsWith("#")) {
			String[] spStr = sta.split("_");
			code = spStr[1];
		} else {
			code = sta;
		}
	
	}

	private void getData() {// 代表异步任务，有三个泛型参数，第一个参数是执行异步任务时传入的参数，第二个参数是任务进行的百分比，第三个是后台任务执行完毕的返回值类型。第一个参数决定了doInBackground的形参的类型
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {// 后台处理的任务
				// doInBackground runs on a worker thread and only returns the raw text. Parsing
				// and view updates happen in onPostExecute, which runs on the main thread.
				StringBuffer sb = httpget
						.getArray1("/Api/Main/Ashx/main.ashx?CategoryID="
								+ code
								+ "&showCountProduct=5&handle=ProductSubCategory1&_=1450252918889");
				return sb.toString();
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					ja = jo.getJSONArray("ProductSubCategory");
					// Each element of "ProductSubCategory" becomes one list row, and its
					// "SubCategory" array becomes that row's grid cells.
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jt = ja.getJSONObject(i);
						ListViewNews lvn = new ListViewNews();
						lvn.setCode(jt.getString("Code"));
						lvn.setUrl(jt.getString("Url"));
						lvn.setMobilepic(jt.getString("mobilepic"));
						lvn.setName(jt.getString("Name"));
						JSONArray jy = jt.getJSONArray("SubCategory");
						list1 = new ArrayList<GridViewNews>();
						for (int y = 0; y < jy.length(); y++) {
							GridViewNews grv = new GridViewNews();
							JSONObject js = jy.getJSONObject(y);
							grv.setName(js.getString("Name"));
							grv.setCode(js.getString("Code"));
							grv.setMobilepic(js.getString("mobilepic"));
							list1.add(grv);
						}
						lvn.setList(list1);
						list.add(lvn);
					}
					// The adapter is set after every category parses. A missing key throws, and
					// the catch still sets it so the rows already added to list are displayed.
					adapter = new MyAdapter();
					lv_fenlei_erji.setAdapter(adapter);
					if (list.isEmpty())
						pBar.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					adapter = new MyAdapter();
					lv_fenlei_erji.setAdapter(adapter);
					if (pBar.isShowing())
						pBar.dismiss();
				}
				super.onPostExecute(result);
			}

		}.execute();
		// 启动异步任务

	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			// The first row drawn is the moment data became visible, so it closes the waiting
			// dialog; isShowing keeps later rows from dismissing it again.
			if(pBar.isShowing())
				pBar.dismiss();
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.feilei_list_item, null);
				vh.tv_fenlei = (TextView) convertView
						.findViewById(R.id.tv_fenlei);
				vh.fenlei_gridview = (NoScrollGridView) convertView
						.findViewById(R.id.fenlei_gridview);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_fenlei.setText(list.get(position).getName());
			// A new GridAdapter is set on every bind because a recycled row may now show a
			// different category's children.
			vh.fenlei_gridview.setAdapter(new GridAdapter(list.get(position)
					.getList()));
			vh.fenlei_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int positions, long id) {
							Intent intent = new Intent(
									getApplicationContext(), FenLeiList.class);
							// The final position captured here picks the row, and positions picks
							// the cell within that row's child list: row 2, cell 0 opens child 0
							// of category 2.
							intent.putExtra("code", list.get(position)
									.getList().get(positions).getCode());
							intent.putExtra("name", list.get(position)
									.getList().get(positions).getName());
							startActivity(intent);
						}
					});
			return convertView;
		}

		class ViewHolder {
			private TextView tv_fenlei;
			private NoScrollGridView fenlei_gridview;
		}

	}

	public class GridAdapter extends BaseAdapter {

		/**
		 * Held by reference from one ListViewNews; the grid only reads it.
		 */
		List<GridViewNews> list2;

		public GridAdapter(List<GridViewNews> list2) {
			this.list2 = list2;
		}

		@Override
		public int getCount() {
			return list2.size();
		}

		@Override
		public Object getItem(int position) {
			return list2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 vh2;
			if (convertView == null) {
				vh2 = new ViewHolder2();
				convertView = View.inflate(getApplicationContext(),
						R.layout.fenlei_grid_item, null);
				vh2.iv_bg = (ImageView) convertView.findViewById(R.id.iv_grid);
				vh2.tv_name = (TextView) convertView
						.findViewById(R.id.tv_grid);
				convertView.setTag(vh2);
			} else {
				vh2 = (ViewHolder2) convertView.getTag();
			}
			vh2.tv_name
					.setText(list2.get(position).getName());
			// As in the list screen, the relative "mobilepic" path is appended to a fixed host,
			// and the shared options supply the placeholder images.
			ImageLoader.getInstance().displayImage(
					"http://www.mall.example"
							+ list2.get(position).getMobilepic(), vh2.iv_bg,
					options);
			return convertView;
		}

	}

	 /**
	  * Static because it only holds the two cell views and needs no reference to the activity.
	  */
	 static class ViewHolder2 {
		private ImageView iv_bg;
		private TextView tv_name;
	}
}
