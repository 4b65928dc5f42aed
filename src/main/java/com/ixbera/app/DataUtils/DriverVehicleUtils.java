/*
 * Holder for a driver and vehicle: user and vehicle ids, coordinates, availability, brand, model,
 * registration number, profile image, user name and Commission_Block. It is Parcelable, so it can
 * be passed between Android components. writeToParcel writes the eleven string fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order. The Bitmap
 * Vehicle_Icon is not written, so a copy rebuilt from a parcel has no icon until setVehicle_Icon
 * is called again.
 */
package com.ixbera.app.DataUtils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class DriverVehicleUtils implements Parcelable {
    /**
     * Kept only in memory and never parcelled, so it is null after unparcelling.
     */
    private Bitmap Vehicle_Icon;
    private String User_Id, Latitude, Longitude, Commission_Block, Vehicle_Id, User_Name, Profile_Image,
    Vehicle_Reg_Number, Brand_Model, Vehicle_Brand, Available;

    /**
     * Reads must follow writeToParcel's order exactly. Adding or moving a field in one but not the
     * other shifts every later value into the wrong field.
     */
    private DriverVehicleUtils(Parcel in) {
        User_Id = in.readString();
        Latitude = in.readString();
        Longitude = in.readString();
        Commission_Block = in.readString();
        Available = in.readString();
        Vehicle_Brand = in.readString();
        Brand_Model = in.readString();
        Vehicle_Reg_Number = in.readString();
        Profile_Image = in.readString();
        User_Name = in.readString();
        Vehicle_Id = in.readString();
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single instances and arrays from a
     * parcel.
     */
    public static final Creator<DriverVehicleUtils> CREATOR = new Creator<DriverVehicleUtils>() {
        @Override
        public DriverVehicleUtils createFromParcel(Parcel in) {
            return new DriverVehicleUtils(in);
        }

        @Override
        public DriverVehicleUtils[] newArray(int size) {
            return new DriverVehicleUtils[size];
        }
    };

    /**
     * For callers that fill fields through setters; every field starts null.
     */
    public DriverVehicleUtils() {

    }

    public String getUser_Id() {
        return User_Id;
    }

    public void setUser_Id(String user_Id) {
        User_Id = user_Id;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public Bitmap getVehicle_Icon() {
        return Vehicle_Icon;
    }

    public void setVehicle_Icon(Bitmap vehicle_Icon) {
        Vehicle_Icon = vehicle_Icon;
    }

    public String getCommission_Block() {
        return Commission_Block;
    }

    public void setCommission_Block(String commission_Block) {
        Commission_Block = commission_Block;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout and must stay in step with the Parcel constructor. A
        // null string is written as null and read back as null.
        dest.writeString(User_Id);
        dest.writeString(Latitude);
        dest.writeString(Longitude);
        dest.writeString(Commission_Block);
        dest.writeString(Available);
        dest.writeString(Vehicle_Brand);
        dest.writeString(Brand_Model);
        dest.writeString(Vehicle_Reg_Number);
        dest.writeString(Profile_Image);
        dest.writeString(User_Name);
        dest.writeString(Vehicle_Id);
    }

    public String getAvailable() {
        return Available;
    }

    public void setAvailable(String available) {
        Available = available;
    }

    public String getVehicle_Brand() {
        return Vehicle_Brand;
    }

    public void setVehicle_Brand(String vehicle_Brand) {
        Vehicle_Brand = vehicle_Brand;
    }

    public String getProfile_Image() {
        return Profile_Image;
    }

    public void setProfile_Image(String profile_Image) {
        Profile_Image = profile_Image;
    }

    public String getVehicle_Reg_Number() {
        return Vehicle_Reg_Number;
    }

    public void setVehicle_Reg_Number(String vehicle_Reg_Number) {
        Vehicle_Reg_Number = vehicle_Reg_Number;
    }

    public String getBrand_Model() {
        return Brand_Model;
    }

    public void setBrand_Model(String brand_Model) {
        Brand_Model = brand_Model;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public void setUser_Name(String user_Name) {
        User_Name = user_Name;
    }

    public String getVehicle_Id() {
        return Vehicle_Id;
    }

    public void setVehicle_Id(String vehicle_Id) {
        Vehicle_Id = vehicle_Id;
    }

}
