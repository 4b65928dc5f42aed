/*
 * Mutable holder for one shared-meter participant. It keeps user id, name and mobile number;
 * share-meter and share-request ids; the passenger ride code; distance and its price; status;
 * payments received; and pick locations. All eleven fields are strings stored exactly as set, with
 * no parsing or checks, and any field never set reads as null.
 */
package com.ixbera.app.DataUtils;

public class MeterShareUtils
{
    private String User_Id, Share_Meter_Id, Distance, Passenger_Ride_Code, Distance_Price,
            Share_Meter_Status, Payments_Received, User_Name, Mobile_No, Pick_Locations,Share_Request_Id;

    /**
     * Share_Request_Id is independent of Share_Meter_Id; setting one does not fill the other.
     */
    public String getShare_Request_Id()
    {
        return Share_Request_Id;
    }

    public void setShare_Request_Id(String share_Request_Id)
    {
        Share_Request_Id = share_Request_Id;
    }

    public String getPick_Locations()
    {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations)
    {
        Pick_Locations = pick_Locations;
    }

    public String getUser_Name()
    {
        return User_Name;
    }

    public void setUser_Name(String user_Name)
    {
        User_Name = user_Name;
    }

    public String getMobile_No()
    {
        return Mobile_No;
    }

    public void setMobile_No(String mobile_No)
    {
        Mobile_No = mobile_No;
    }

    public String getShare_Meter_Id()
    {
        return Share_Meter_Id;
    }

    public void setShare_Meter_Id(String share_Meter_Id)
    {
        Share_Meter_Id = share_Meter_Id;
    }

    public String getPassenger_Ride_Code()
    {
        return Passenger_Ride_Code;
    }

    public void setPassenger_Ride_Code(String passenger_Ride_Code)
    {
        Passenger_Ride_Code = passenger_Ride_Code;
    }

    /**
     * Distance is a string, so any summing across participants needs parsing by the caller.
     */
    public String getDistance()
    {
        return Distance;
    }

    public void setDistance(String distance)
    {
        Distance = distance;
    }

    /**
     * The price is text and is not derived from Distance here; the two are set independently.
     */
    public String getDistance_Price()
    {
        return Distance_Price;
    }

    public void setDistance_Price(String distance_Price)
    {
        Distance_Price = distance_Price;
    }

    /**
     * Status is free text; no set of allowed values is enforced.
     */
    public String getShare_Meter_Status()
    {
        return Share_Meter_Status;
    }

    public void setShare_Meter_Status(String share_Meter_Status)
    {
        Share_Meter_Status = share_Meter_Status;
    }

    /**
     * Payments_Received is a string as well, so it is not checked against Distance_Price.
     */
    public String getPayments_Received()
    {
        return Payments_Received;
    }

    public void setPayments_Received(String payments_Received)
    {
        Payments_Received = payments_Received;
    }

    public String getUser_Id()
    {
        return User_Id;
    }

    public void setUser_Id(String user_Id)
    {
        User_Id = user_Id;
    }
}
