/*
 * Loads each vehicle's available icon into its row's ImageView with Glide. On every successful
 * load it also renders the drawable into a 90x90 ARGB_8888 bitmap and appends it to a
 * caller-supplied list. Bitmaps are added in load-completion order, not by position, and binding
 * the same position again appends another bitmap.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixbera.app.DataUtils.VehicleUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

public class VehicleAdapterT extends RecyclerView.Adapter<VehicleAdapterT.MyViewHolder> {

    private Context context;
    private ArrayList<VehicleUtils> imageArray;
    /**
     * The caller's list, shared by reference; this adapter only appends to it and never clears it.
     */
    private ArrayList<Bitmap> arrayList;

    public VehicleAdapterT(Context context, ArrayList<VehicleUtils> imageArray, ArrayList<Bitmap> arrayList){
        this.context = context;
        this.imageArray = imageArray;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_vehicle_item,parent,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull VehicleAdapterT.MyViewHolder holder, final int position) {
        Glide.with(context).load(imageArray.get(position).getVehicle_Available_Icon()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide go on to apply its normal failure handling to the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                // Render the loaded icon into a 90x90 bitmap for later use
                Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Drawable.draw paints within the drawable's bounds, so without setting them first
                // the bitmap could stay blank; the icon is stretched to 90x90 whatever its aspect
                // ratio.
                resource.setBounds(0, 0, 90, 90);
                resource.draw(canvas);

                arrayList.add(bitmap);
                // Returning false lets Glide still set the drawable into ivVehicle after the
                // bitmap copy is made.
                return false;
            }
        }).into(holder.ivVehicle);
    }

    @Override
    public int getItemCount() {
        // One row per vehicle entry; the number of bitmaps can differ from this count.
        return imageArray.size();
    }

    /**
     * Only ivVehicle is looked up, even though the shared layout also contains other images.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView ivVehicle;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            ivVehicle = itemView.findViewById(R.id.ivVehicle);
        }
    }
}
