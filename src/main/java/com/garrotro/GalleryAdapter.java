/*
 * Feeds a Gallery of banner bitmaps that seems endless: it reports a huge count and maps each
 * position back onto the banner list by modulo.
 */
package com.garrotro;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.garrotro.util.Global;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private Context context;
    private List<Bitmap> bannerList;
    private List<String> urlList;

    public GalleryAdapter(Context context, List<Bitmap> banner, List<String> url) {
        super();
        this.context = context;
        this.bannerList = banner;
        this.urlList = url;
    }

    public int getCount() {
        // The maximum count lets the gallery keep scrolling; positions wrap onto the real banners.
        return Integer.MAX_VALUE;
    }

    public Object getItem(int position) {
        // With 3 banners, position 7 maps to 7 % 3 = 1; an empty list yields 0.
        return bannerList.size() > 0 ? bannerList.get(position % bannerList.size())
                : 0;
    }

    public long getItemId(int position) {
        return bannerList.size() > 0 ? position % bannerList.size() : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgv = new ImageView(context);
        imgv.setScaleType(ImageView.ScaleType.FIT_XY);
        imgv.setLayoutParams(new Gallery.LayoutParams(
                Global.SCREEN_WIDTH, (Global.SCREEN_WIDTH * 37) / 80));

        // When this preference is true the view is returned with no bitmap.
        boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("isdown_img", false);

        if (isdown_img == false && bannerList != null && bannerList.size() > 0) {
            imgv.setImageBitmap(bannerList.get(position % bannerList.size()));
        }
        return imgv;
    }

}
