/*
 * Mutable holder for a discount code and its details: the code, amount, id, description, address
 * and a latitude/longitude pair. Every value, including the amount and the coordinates, is stored
 * as a string exactly as set. Callers must parse these before arithmetic or mapping, and any field
 * never set returns null.
 */
package com.ixbera.app.DataUtils;

public class CodeUtils
{
    private String Code,Dis_Amount, Discount_Id, Discount_Description, Discount_Address,
            Discount_Longitude, Discount_Latitude;

    /**
     * Coordinates are kept as text, so a null or non-numeric value passes through unchecked.
     */
    public String getDiscount_Latitude() {
        return Discount_Latitude;
    }

    public void setDiscount_Latitude(String discount_Latitude) {
        Discount_Latitude = discount_Latitude;
    }

    public String getDiscount_Longitude() {
        return Discount_Longitude;
    }

    public void setDiscount_Longitude(String discount_Longitude) {
        Discount_Longitude = discount_Longitude;
    }

    public String getDiscount_Address() {
        return Discount_Address;
    }

    public void setDiscount_Address(String discount_Address) {
        Discount_Address = discount_Address;
    }

    public String getDiscount_Description() {
        return Discount_Description;
    }

    public void setDiscount_Description(String discount_Description) {
        Discount_Description = discount_Description;
    }

    public String getCode()
    {
        return Code;
    }

    public void setCode(String code)
    {
        Code = code;
    }


    /**
     * The amount is a string; no number or currency format is enforced here.
     */
    public String getDis_Amount()
    {
        return Dis_Amount;
    }

    public void setDis_Amount(String dis_Amount)
    {
        Dis_Amount = dis_Amount;
    }


    public String getDiscount_Id()
    {
        return Discount_Id;
    }

    public void setDiscount_Id(String discount_Id)
    {
        Discount_Id = discount_Id;
    }
}
