/*
 * Plain mutable holder for one request record. Its nine String fields each have a getter that
 * returns the value as stored and a setter that overwrites it with no validation or conversion.
 * Nothing links the fields, so any of them may be null until it is set.
 */
package com.ixbera.app.DataUtils;

public class RequestUtils {

    private String Request_Id;
    private String Pick_Locations;
    private String Drop_Locations;
    /**
     * Kept as text, not a number, so any arithmetic needs the caller to parse it first, which
     * fails on null or non-numeric input.
     */
    private String Estimated_Price;
    private String Payment_Type;
    /**
     * Start and stop times are separate raw strings, and nothing here orders them or checks that
     * the stop comes after the start.
     */
    private String Start_Time;
    private String Stop_Time;
    private String Ride_Code;
    private String Open_Type;

    public String getRequest_Id() {
        return Request_Id;
    }

    public void setRequest_Id(String request_Id) {
        this.Request_Id = request_Id;
    }

    public String getPick_Locations() {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations) {
        this.Pick_Locations = pick_Locations;
    }

    public String getDrop_Locations() {
        return Drop_Locations;
    }

    public void setDrop_Locations(String drop_Locations) {
        this.Drop_Locations = drop_Locations;
    }

    public String getEstimated_Price() {
        return Estimated_Price;
    }

    public void setEstimated_Price(String estimated_Price) {
        this.Estimated_Price = estimated_Price;
    }

    public String getPayment_Type() {
        return Payment_Type;
    }

    public void setPayment_Type(String payment_Type) {
        this.Payment_Type = payment_Type;
    }

    public String getStart_Time() {
        return Start_Time;
    }

    public void setStart_Time(String start_Time) {
        this.Start_Time = start_Time;
    }

    public String getStop_Time() {
        return Stop_Time;
    }

    public void setStop_Time(String stop_Time) {
        this.Stop_Time = stop_Time;
    }

    public String getRide_Code() {
        return Ride_Code;
    }

    public void setRide_Code(String ride_Code) {
        this.Ride_Code = ride_Code;
    }

    public String getOpen_Type() {
        return Open_Type;
    }

    public void setOpen_Type(String open_Type) {
        this.Open_Type = open_Type;
    }
}
