/*
 * Supplies a fixed five-entry bottom navigation bar to a RecyclerView. Each entry pairs a label
 * with an icon, and the entry whose index matches the position given at construction is
 * highlighted. The constructor fills two parallel lists in the same order, and binding reads both
 * by position. Taps are forwarded as that index to a listener registered through setListener.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class BottomAdapterDriver extends RecyclerView.Adapter<BottomAdapterDriver.MyViewHolder> {

    private Context context;
    /**
     * Index of the highlighted entry. It is fixed at construction and has no setter, so a value
     * outside 0 to 4 leaves every entry unhighlighted.
     */
    private int selPos;
    /**
     * names and icons are parallel lists: index i of each describes the same entry, so any new
     * entry must be added to both at the same position.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> icons;
    private OnBottomListener mListener;

    public BottomAdapterDriver(Context context,int selPos) {
        this.context = context;
        this.selPos = selPos;

        names = new ArrayList<>();
        icons = new ArrayList<>();

        names.add(context.getString(R.string.bt_home));
        icons.add(R.drawable.ic_home_white);

        names.add(context.getString(R.string.bt_earning));
        icons.add(R.drawable.ic_money_white);

        names.add(context.getString(R.string.bt_msg));
        icons.add(R.drawable.ic_email_white);

        names.add(context.getString(R.string.bt_rate));
        icons.add(R.drawable.ic_star_white);

        names.add(context.getString(R.string.tools));
        icons.add(R.drawable.ic_settings_white);
    }

    /**
     * The listener may stay unset; taps are then ignored by the null check in the click handler.
     */
    public void setListener(OnBottomListener mListener) {
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        holder.tvDrawer.setText(names.get(position));

        holder.ivDrawer.setImageResource(icons.get(position));

        // Each bind sets one of the two colours explicitly, so a recycled row never keeps the
        // highlight of the entry it showed before.
        if(selPos == position)
        {
            holder.layoutDrawer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        }
        else
        {
            holder.layoutDrawer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        holder.layoutDrawer.setOnClickListener(view -> {
            if(mListener != null)
            {
                // The listener receives the position captured at bind time, for example 2 for the
                // third entry added in the constructor.
                mListener.OnBottomClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is taken from icons, which matches names because the constructor adds five
        // entries to each.
        return icons.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView tvDrawer;
        ImageView ivDrawer;
        LinearLayout layoutDrawer;

        MyViewHolder(View view)
        {
            super(view);

            tvDrawer = view.findViewById(R.id.tvDrawer);
            ivDrawer = view.findViewById(R.id.ivDrawer);
            layoutDrawer = view.findViewById(R.id.layoutDrawer);
        }
    }

    public interface OnBottomListener
    {
        void OnBottomClick(int position);
    }
}
