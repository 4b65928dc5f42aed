/*
 * Feeds a ViewPager one page per string in the list, each page a comment layout whose description
 * text is that string. Pages are inflated when the pager requests a position and removed from the
 * container when it discards one.
 */
package com.ixbera.app.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.R;

import java.util.ArrayList;

public class CommentsPagerAdapter extends PagerAdapter
{
    private ArrayList<String> arrayList;
    private LayoutInflater mLayoutInflater;

    public CommentsPagerAdapter(Context context, ArrayList<String> arrayList) {
        this.arrayList = arrayList;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return arrayList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {

        View itemView = mLayoutInflater.inflate(R.layout.layout_comment_ratings, container, false);

        TextView tvDesc = itemView.findViewById(R.id.tvDesc);
        tvDesc.setText(arrayList.get(position));

        // instantiateItem must add the view to the container itself and return it as the page key;
        // isViewFromObject then matches pages to views by identity.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // The cast requires layout_comment_ratings to have a LinearLayout root; any other root
        // type would throw ClassCastException here.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }
}
