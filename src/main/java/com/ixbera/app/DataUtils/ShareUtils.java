/*
 * Carries one shared-ride record between Android components as a Parcelable: twenty-six String
 * fields plus a list of nested instances of the same type. writeToParcel flattens the String
 * fields into a Parcel in a fixed order. CREATOR rebuilds an object through the private Parcel
 * constructor, which must read the values back in exactly that order. The public no-argument
 * constructor and the setters build an instance by hand, and every getter returns its field as
 * stored.
 */
package com.ixbera.app.DataUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ShareUtils implements Parcelable {

    /**
     * Android looks up this field by name when unmarshalling, so it has to stay public, static,
     * final and named CREATOR.
     */
    public static final Creator<ShareUtils> CREATOR = new Creator<ShareUtils>() {
        @Override
        public ShareUtils createFromParcel(Parcel in) {
            // Delegates to the private constructor so the read order lives in one place, next to
            // the field list.
            return new ShareUtils(in);
        }

        @Override
        public ShareUtils[] newArray(int size) {
            // Returns an array of nulls of the requested length for the framework to fill.
            return new ShareUtils[size];
        }
    };
    private String Share_Ride_Id;
    private String Trip_Name;
    private String Start_Date;
    private String Start_Time;
    private String Seats_Offer;
    /**
     * Coordinates are kept as strings, so any map or distance use has to parse them, and null or
     * malformed text fails there rather than here.
     */
    private String Start_Latitude;
    private String Start_Longitude;
    private String Start_Address;
    private String Stop_Latitude;
    private String Stop_Longitude;
    private String Stop_Address;
    private String Estimate_Distance;
    private String Leg_Id;
    /**
     * Latitude, Longitude and Address are separate from the Start_ and Stop_ triples and from the
     * userLatitude and userLongitude pair, and each set is read and written on its own.
     */
    private String Latitude;
    private String Longitude;
    private String Address;
    private String Driver_Id;
    private String Commission_Block;
    private String Book_Seats;
    private String userLatitude;
    private String userLongitude;
    private String Profile_Image;
    private String User_Name;
    private String Vehicle_Reg_Number;
    private String Vehicle_Brand;
    private String Brand_Model;
    /**
     * Nested entries of the same type. The setter stores the caller's list reference, so later
     * changes to that list show through getLegsList.
     */
    private ArrayList<ShareUtils> legsList;

    /**
     * Empty constructor for building an instance field by field, with every String and legsList
     * starting as null.
     */
    public ShareUtils() {

    }

    /**
     * Reads the 26 strings in exactly the order writeToParcel wrote them, because Parcel values
     * carry no names. For example, Driver_Id is the 13th value in both methods, ahead of
     * Commission_Block and Leg_Id, even though the field list declares Leg_Id first. Moving one
     * read without the matching write shifts every later field into the wrong slot.
     */
    private ShareUtils(Parcel in) {
        Share_Ride_Id = in.readString();
        Trip_Name = in.readString();
        Start_Date = in.readString();
        Start_Time = in.readString();
        Seats_Offer = in.readString();
        Start_Latitude = in.readString();
        Start_Longitude = in.readString();
        Start_Address = in.readString();
        Stop_Latitude = in.readString();
        Stop_Longitude = in.readString();
        Stop_Address = in.readString();
        Estimate_Distance = in.readString();
        Driver_Id = in.readString();
        Commission_Block = in.readString();
        Leg_Id = in.readString();
        Latitude = in.readString();
        Longitude = in.readString();
        Address = in.readString();
        Book_Seats = in.readString();
        userLatitude = in.readString();
        userLongitude = in.readString();
        Profile_Image = in.readString();
        User_Name = in.readString();
        Vehicle_Reg_Number = in.readString();
        Vehicle_Brand = in.readString();
        Brand_Model = in.readString();
    }

    public String getShare_Ride_Id() {

        return Share_Ride_Id;
    }

    public void setShare_Ride_Id(String ride_Id) {
        this.Share_Ride_Id = ride_Id;
    }

    public String getTrip_Name() {

        return Trip_Name;
    }

    public void setTrip_Name(String trip_Name) {
        this.Trip_Name = trip_Name;
    }

    public String getStart_Date() {

        return Start_Date;
    }

    public void setStart_Date(String start_Date) {
        this.Start_Date = start_Date;
    }

    public String getStart_Time() {
        return Start_Time;
    }

    public void setStart_Time(String start_Time) {
        this.Start_Time = start_Time;
    }

    public String getSeats_Offer() {

        return Seats_Offer;
    }

    public void setSeats_Offer(String seats_Offer) {
        this.Seats_Offer = seats_Offer;
    }

    public String getStart_Latitude() {

        return Start_Latitude;
    }

    public void setStart_Latitude(String start_Latitude) {
        this.Start_Latitude = start_Latitude;
    }

    public String getStart_Longitude() {
        return Start_Longitude;
    }

    public void setStart_Longitude(String start_Longitude) {
        // No this. prefix is needed because the parameter starts lower-case and Java names are
        // case-sensitive, so Start_Longitude here is the field.
        Start_Longitude = start_Longitude;
    }

    public String getStart_Address() {
        return Start_Address;
    }

    public void setStart_Address(String start_Address) {
        Start_Address = start_Address;
    }

    public String getStop_Latitude() {
        return Stop_Latitude;
    }

    public void setStop_Latitude(String stop_Latitude) {
        Stop_Latitude = stop_Latitude;
    }

    public String getStop_Longitude() {
        return Stop_Longitude;
    }

    public void setStop_Longitude(String stop_Longitude) {
        Stop_Longitude = stop_Longitude;
    }

    public String getStop_Address() {
        return Stop_Address;
    }

    public void setStop_Address(String stop_Address) {
        Stop_Address = stop_Address;
    }

    public String getEstimate_Distance() {
        return Estimate_Distance;
    }

    public void setEstimate_Distance(String estimate_Distance) {
        Estimate_Distance = estimate_Distance;
    }

    /**
     * Returns the live list rather than a copy, and it is null if setLegsList was never called.
     */
    public ArrayList<ShareUtils> getLegsList() {
        return legsList;
    }

    public void setLegsList(ArrayList<ShareUtils> legsList) {
        this.legsList = legsList;
    }

    public String getLeg_Id() {
        return Leg_Id;
    }

    public void setLeg_Id(String leg_Id) {
        Leg_Id = leg_Id;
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

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getDriver_Id() {
        return Driver_Id;
    }

    public void setDriver_Id(String driver_Id) {
        Driver_Id = driver_Id;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors, which matches the fact that
        // only strings are written.
        return 0;
    }

    /**
     * Writes each String field, nulls included, in a fixed order that the Parcel constructor
     * mirrors, and flags is not consulted. Adding a field means adding a write here and a read at
     * the same position in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Share_Ride_Id);
        dest.writeString(Trip_Name);
        dest.writeString(Start_Date);
        dest.writeString(Start_Time);
        dest.writeString(Seats_Offer);
        dest.writeString(Start_Latitude);
        dest.writeString(Start_Longitude);
        dest.writeString(Start_Address);
        dest.writeString(Stop_Latitude);
        dest.writeString(Stop_Longitude);
        dest.writeString(Stop_Address);
        dest.writeString(Estimate_Distance);
        // Driver_Id and Commission_Block come before Leg_Id here, and the constructor reads them
        // from that same position.
        dest.writeString(Driver_Id);
        dest.writeString(Commission_Block);
        dest.writeString(Leg_Id);
        dest.writeString(Latitude);
        dest.writeString(Longitude);
        dest.writeString(Address);
        dest.writeString(Book_Seats);
        dest.writeString(userLatitude);
        dest.writeString(userLongitude);
        dest.writeString(Profile_Image);
        dest.writeString(User_Name);
        dest.writeString(Vehicle_Reg_Number);
        dest.writeString(Vehicle_Brand);
        dest.writeString(Brand_Model);
    }

    public String getCommission_Block() {

        return Commission_Block;
    }

    public void setCommission_Block(String commission_Block) {
        Commission_Block = commission_Block;
    }

    public String getBook_Seats() {
        return Book_Seats;
    }

    public void setBook_Seats(String book_Seats) {
        Book_Seats = book_Seats;
    }

    /**
     * The userLatitude and userLongitude pair travels in the parcel right after Book_Seats, apart
     * from the other coordinate fields.
     */
    public String getUserLatitude() {
        return userLatitude;
    }

    public void setUserLatitude(String userLatitude) {
        this.userLatitude = userLatitude;
    }

    public String getUserLongitude() {
        return userLongitude;
    }

    public void setUserLongitude(String userLongitude) {
        this.userLongitude = userLongitude;
    }

    public String getProfile_Image() {
        return Profile_Image;
    }

    public void setProfile_Image(String profile_Image) {
        Profile_Image = profile_Image;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public void setUser_Name(String user_Name) {
        User_Name = user_Name;
    }

    public String getVehicle_Reg_Number() {
        return Vehicle_Reg_Number;
    }

    public void setVehicle_Reg_Number(String vehicle_Reg_Number) {
        Vehicle_Reg_Number = vehicle_Reg_Number;
    }

    public String getVehicle_Brand() {
        return Vehicle_Brand;
    }

    public void setVehicle_Brand(String vehicle_Brand) {
        Vehicle_Brand = vehicle_Brand;
    }

    public String getBrand_Model() {
        return Brand_Model;
    }

    public void setBrand_Model(String brand_Model) {
        Brand_Model = brand_Model;
    }
}
