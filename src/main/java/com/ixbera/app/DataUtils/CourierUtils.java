/*
 * Mutable holder for one courier job. It covers type, weight and remarks; sender, receiver and
 * passenger details; estimated distance and price; and pick and drop locations. For collection and
 * for delivery it also keeps four image slots, remarks and a date-time. Every field is a string
 * stored exactly as given, with no checks or conversion, and any field never set reads as null.
 * With only getters and setters, callers fill it field by field and read it back the same way.
 */
package com.ixbera.app.DataUtils;

public class CourierUtils
{
    /**
     * Receiver_Name_Book_Later and Receiver_Name are separate fields with separate accessors, so
     * setting one leaves the other untouched.
     */
    private String Courier_Id, Courier_Type, Courier_Weight, Receiver_Name_Book_Later, Receiver_Contact, Courier_Remarks,
            Passenger_Name, Passenger_Mobile_No, Estimated_Distance, Estimated_Price, Drop_Locations,
            Pick_Locations, Sender_Name, Sender_NIC, Collection_Image_1, Collection_Image_2,
            Collection_Image_3, Collection_Image_4, Collection_Date_Time, Receiver_Name,
            Delivery_Image_1, Delivery_Image_2, Delivery_Image_3, Delivery_Image_4,
            Delivery_Remarks, Delivery_Date_Time, Receiver_NIC, Collection_Remarks;

    public String getCourier_Id()
    {
        return Courier_Id;
    }

    public void setCourier_Id(String courier_Id)
    {
        Courier_Id = courier_Id;
    }

    public String getCourier_Type()
    {
        return Courier_Type;
    }

    public void setCourier_Type(String courier_Type)
    {
        Courier_Type = courier_Type;
    }

    /**
     * Weight is text; its unit and format are whatever the caller stores.
     */
    public String getCourier_Weight()
    {
        return Courier_Weight;
    }

    public void setCourier_Weight(String courier_Weight)
    {
        Courier_Weight = courier_Weight;
    }

    public String getReceiver_Name_Book_Later()
    {
        return Receiver_Name_Book_Later;
    }

    public void setReceiver_Name_Book_Later(String receiver_Name_Book_Later)
    {
        Receiver_Name_Book_Later = receiver_Name_Book_Later;
    }

    /**
     * Contact is stored raw, with no phone-number format check.
     */
    public String getReceiver_Contact()
    {
        return Receiver_Contact;
    }

    public void setReceiver_Contact(String receiver_Contact)
    {
        Receiver_Contact = receiver_Contact;
    }

    public String getCourier_Remarks()
    {
        return Courier_Remarks;
    }

    public void setCourier_Remarks(String courier_Remarks)
    {
        Courier_Remarks = courier_Remarks;
    }

    public String getPassenger_Name()
    {
        return Passenger_Name;
    }

    public void setPassenger_Name(String passenger_Name)
    {
        Passenger_Name = passenger_Name;
    }

    public String getPassenger_Mobile_No()
    {
        return Passenger_Mobile_No;
    }

    public void setPassenger_Mobile_No(String passenger_Mobile_No)
    {
        Passenger_Mobile_No = passenger_Mobile_No;
    }

    /**
     * Distance is a string, so numeric use needs parsing by the caller and fails on empty or
     * non-numeric text.
     */
    public String getEstimated_Distance()
    {
        return Estimated_Distance;
    }

    public void setEstimated_Distance(String estimated_Distance)
    {
        Estimated_Distance = estimated_Distance;
    }

    /**
     * Price is also a string; no rounding or currency handling happens here.
     */
    public String getEstimated_Price()
    {
        return Estimated_Price;
    }

    public void setEstimated_Price(String estimated_Price)
    {
        Estimated_Price = estimated_Price;
    }

    /**
     * Each of the drop and pick values is a single string that the class never splits or counts.
     */
    public String getDrop_Locations()
    {
        return Drop_Locations;
    }

    public void setDrop_Locations(String drop_Locations)
    {
        Drop_Locations = drop_Locations;
    }

    public String getPick_Locations()
    {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations)
    {
        Pick_Locations = pick_Locations;
    }

    public String getSender_Name()
    {
        return Sender_Name;
    }

    public void setSender_Name(String sender_Name)
    {
        Sender_Name = sender_Name;
    }

    /**
     * NIC values are stored as given, with no format check.
     */
    public String getSender_NIC()
    {
        return Sender_NIC;
    }

    public void setSender_NIC(String sender_NIC)
    {
        Sender_NIC = sender_NIC;
    }

    /**
     * Collection has four fixed image slots, each an independent string; slots that are never set
     * stay null.
     */
    public String getCollection_Image_1()
    {
        return Collection_Image_1;
    }

    public void setCollection_Image_1(String collection_Image_1)
    {
        Collection_Image_1 = collection_Image_1;
    }

    public String getCollection_Image_2()
    {
        return Collection_Image_2;
    }

    public void setCollection_Image_2(String collection_Image_2)
    {
        Collection_Image_2 = collection_Image_2;
    }

    public String getCollection_Image_3()
    {
        return Collection_Image_3;
    }

    public void setCollection_Image_3(String collection_Image_3)
    {
        Collection_Image_3 = collection_Image_3;
    }

    public String getCollection_Image_4()
    {
        return Collection_Image_4;
    }

    public void setCollection_Image_4(String collection_Image_4)
    {
        Collection_Image_4 = collection_Image_4;
    }

    /**
     * The date-time is text, so ordering or comparing entries depends on the format the caller
     * used.
     */
    public String getCollection_Date_Time()
    {
        return Collection_Date_Time;
    }

    public void setCollection_Date_Time(String collection_Date_Time)
    {
        Collection_Date_Time = collection_Date_Time;
    }

    public String getReceiver_Name()
    {
        return Receiver_Name;
    }

    public void setReceiver_Name(String receiver_Name)
    {
        Receiver_Name = receiver_Name;
    }

    /**
     * Delivery has its own four image slots, separate from the collection slots; filling one group
     * never touches the other.
     */
    public String getDelivery_Image_1()
    {
        return Delivery_Image_1;
    }

    public void setDelivery_Image_1(String delivery_Image_1)
    {
        Delivery_Image_1 = delivery_Image_1;
    }

    public String getDelivery_Image_2()
    {
        return Delivery_Image_2;
    }

    public void setDelivery_Image_2(String delivery_Image_2)
    {
        Delivery_Image_2 = delivery_Image_2;
    }

    public String getDelivery_Image_3()
    {
        return Delivery_Image_3;
    }

    public void setDelivery_Image_3(String delivery_Image_3)
    {
        Delivery_Image_3 = delivery_Image_3;
    }

    public String getDelivery_Image_4()
    {
        return Delivery_Image_4;
    }

    public void setDelivery_Image_4(String delivery_Image_4)
    {
        Delivery_Image_4 = delivery_Image_4;
    }

    /**
     * Delivery remarks are distinct from Collection_Remarks and Courier_Remarks, and each keeps
     * only what its own setter receives.
     */
    public String getDelivery_Remarks()
    {
        return Delivery_Remarks;
    }

    public void setDelivery_Remarks(String delivery_Remarks)
    {
        Delivery_Remarks = delivery_Remarks;
    }

    /**
     * The delivery time is kept as text, apart from Collection_Date_Time; no ordering between the
     * two is checked.
     */
    public String getDelivery_Date_Time()
    {
        return Delivery_Date_Time;
    }

    public void setDelivery_Date_Time(String delivery_Date_Time)
    {
        Delivery_Date_Time = delivery_Date_Time;
    }

    /**
     * Receiver_NIC is independent of Sender_NIC; each is set and read on its own.
     */
    public String getReceiver_NIC()
    {
        return Receiver_NIC;
    }

    public void setReceiver_NIC(String receiver_NIC)
    {
        Receiver_NIC = receiver_NIC;
    }

    public String getCollection_Remarks()
    {
        return Collection_Remarks;
    }

    public void setCollection_Remarks(String collection_Remarks)
    {
        Collection_Remarks = collection_Remarks;
    }
}
