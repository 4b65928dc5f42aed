package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixbera.app.DataUtils.FinanceUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

/**
 * Splits one finance list into pages of showCount records and shows each page as its own
 * RecyclerView backed by a FinanceAdapter. The number of pages comes from the caller, not from the
 * list size. The last page takes every record left over.
 */
public class FinancePagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<FinanceUtils> arrayList;
    /**
     * count is the page total returned by getCount, and showCount is the number of records on
     * every page except the last.
     */
    private int count, showCount;
    private Boolean isFinance;

    public FinancePagerAdapter(Context context, ArrayList<FinanceUtils> arrayList, int count,
                               int showCount, Boolean isFinance) {
        this.mContext = context;
        this.arrayList = arrayList;
        this.count = count;
        this.showCount = showCount;
        this.isFinance = isFinance;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        @SuppressLint("InflateParams")
        View itemView = mLayoutInflater.inflate(R.layout.layout_pager_finance_history,
                container, false);

        RecyclerView rvFinance = itemView.findViewById(R.id.rvFinance);
        rvFinance.setHasFixedSize(true);
        // Turning off nested scrolling lets the page's outer scroll container handle scrolling.
        rvFinance.setNestedScrollingEnabled(false);
        rvFinance.setLayoutManager(new LinearLayoutManager(mContext));
        // Example: 23 records, showCount 10, count 3 gives pages [0,10), [10,20) and, for the last
        // page, [20,23).
        int start = position * showCount;

        int end = start + showCount;
        // The last page runs to the end of the list, so leftovers beyond count*showCount land
        // there; every other page needs start+showCount <= size, or get() goes out of range.
        if (position == count - 1)
            end = arrayList.size();

        ArrayList<FinanceUtils> dataList = new ArrayList<>();
        Log.e("start", start + "_" + end + "_" + position);
        for (int i = start; i < end; i++)
            dataList.add(arrayList.get(i));

        // Each page gets its own adapter over a new list holding only that slice.
        FinanceAdapter adapter = new FinanceAdapter(mContext, dataList, isFinance);
        rvFinance.setAdapter(adapter);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem added; the cast expects the page layout's
        // root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the inflated view as its key.
        return view == object;
    }
}
