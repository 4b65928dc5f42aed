/*
 * Supplies a ViewPager with image-only slides, one for each SliderUtils item, with each image
 * loaded by Glide. Each slide view is added to the container by instantiateItem and returned as
 * its own key. isViewFromObject compares that key by identity and destroyItem removes the same
 * view.
 */
package com.ixbera.app.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.SliderUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

public class SliderPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<SliderUtils> arrayList;

    public SliderPagerAdapter(Context mContext, ArrayList<SliderUtils> arrayList) {
        this.mContext = mContext;
        this.arrayList = arrayList;
        // Fetched once and shared by every slide.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.slider_item, container, false);

        ImageView imageView = itemView.findViewById(R.id.ivSlider);

        // Glide loads the image in the background; the slide view is attached right away and
        // filled in when the image arrives.
        Glide.with(mContext).load(arrayList.get(position).getSlider_Image()).into(imageView);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem added for this position.
        container.removeView((LinearLayout) object);
    }
}
