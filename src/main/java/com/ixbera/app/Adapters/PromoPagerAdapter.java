/*
 * Feeds a ViewPager with promotion pages, each built from one PromoUtils item with a title, a
 * description and a Glide-loaded image. instantiateItem inflates the page, attaches it to the
 * container and returns the view itself as the page key. isViewFromObject matches that key by
 * identity and destroyItem detaches the same view, so all three must stay in step.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.PromoUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

public class PromoPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<PromoUtils> arrayList;

    public PromoPagerAdapter(Context mContext, ArrayList<PromoUtils> arrayList) {
        this.arrayList = arrayList;
        this.mContext = mContext;
        // The inflater is fetched once here and reused for every page.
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
        View itemView = mLayoutInflater.inflate(R.layout.layout_pager_promo, container, false);

        TextView tvTitle = itemView.findViewById(R.id.tvTitle);
        TextView tvDesc = itemView.findViewById(R.id.tvDesc);
        ImageView ivPromo = itemView.findViewById(R.id.ivPromo);

        tvDesc.setText(arrayList.get(position).getDescription());
        tvTitle.setText(arrayList.get(position).getTitle());

        // The logo is loaded as a thumbnail and shown until the promotion image arrives.
        Glide.with(mContext).load(arrayList.get(position).getPromo_Image())
                .thumbnail(Glide.with(mContext).load(R.drawable.logo)).into(ivPromo);

        // The pager expects instantiateItem to add the page itself; without this call the page
        // never appears.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }
}
