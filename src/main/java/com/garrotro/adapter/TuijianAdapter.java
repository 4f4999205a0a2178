/*
 * Grid adapter for recommended goods. Each cell shows a name, a price formatted to two decimals
 * and a square image sized to half the screen width. Images load through the shared ImageLoader
 * unless the "isdown_img" preference is set.
 */
package com.garrotro.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.R;
import com.garrotro.bean.GoodsData;
import com.garrotro.util.Global;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 推荐商品网格：名称、价格、图片（GoodsData）
 */
public class TuijianAdapter extends BaseAdapter {
	private List<GoodsData> list;
	private Context context;
	/**
	 * pic1 is shown while loading, for an empty URI and on failure; images are cached in memory.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)
			.showImageOnFail(R.drawable.pic1).cacheInMemory(true).build();

	public TuijianAdapter(List<GoodsData> list, Context context) {
		this.list = list;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.remai_item, parent, false);
		}
		GoodsData data = list.get(position);
		((TextView) convertView.findViewById(R.id.text2)).setText(data.getName());
		String price = data.getShopPrice();
		try {
			// "12.5" becomes "12.50"; a value that does not parse is shown unchanged, because the
			// exception is ignored.
			price = new DecimalFormat("0.00").format(Double.parseDouble(price));
		} catch (Exception e) {
		}
		((TextView) convertView.findViewById(R.id.text3)).setText("￥" + price);
		ImageView imageview = (ImageView) convertView.findViewById(R.id.img);
		ViewGroup.LayoutParams para = imageview.getLayoutParams();
		// Two columns minus a 5dp gap: on a 1080-pixel-wide screen at density 3 the width is (1080
		// - 15) / 2 = 532, and the height matches it.
		para.width = (Global.SCREEN_WIDTH - (int) (Global.DENSITY * 5)) / 2;
		para.height = para.width;
		imageview.setLayoutParams(para);
		// When "isdown_img" is true no image is requested, and the view keeps whatever it showed
		// before.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isdown_img", false)) {
			String imgUrl = data.getOriginalImage() == null ? "" : data.getOriginalImage();
			// A relative path gets the fixed host prefixed; a null image becomes the bare host.
			if (!imgUrl.startsWith("http")) {
				imgUrl = "http://www.mall.example" + imgUrl;
			}
			ImageLoader.getInstance().displayImage(imgUrl, imageview, options);
		}
		imageview.setAdjustViewBounds(true);
		return convertView;
	}
}
