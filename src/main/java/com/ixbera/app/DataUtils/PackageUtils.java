/*
 * Mutable holder for one package offer: id, name, type, price, Km and Time values, prices for
 * additional km and minutes, and a remark. All nine fields are strings stored as set with no
 * checks, and unset fields read as null.
 */
package com.ixbera.app.DataUtils;

public class PackageUtils
{
    private String Package_Id, Package_Name, Price, Km, Time, Additional_Km_Price, Additional_Minute_Price, Remark,
            Package_Type;

    public String getPackage_Id()
    {
        return Package_Id;
    }

    public void setPackage_Id(String package_Id)
    {
        Package_Id = package_Id;
    }

    public String getPackage_Name()
    {
        return Package_Name;
    }

    public void setPackage_Name(String package_Name)
    {
        Package_Name = package_Name;
    }

    /**
     * Price, Km, Time and the additional prices are all text. Any fare arithmetic must parse them
     * and handle empty or null values.
     */
    public String getPrice()
    {
        return Price;
    }

    public void setPrice(String price)
    {
        Price = price;
    }

    public String getKm()
    {
        return Km;
    }

    public void setKm(String km)
    {
        Km = km;
    }

    public String getTime()
    {
        return Time;
    }

    public void setTime(String time)
    {
        Time = time;
    }

    /**
     * The additional prices are kept apart from the base Price; this class does no fare
     * calculation.
     */
    public String getAdditional_Km_Price()
    {
        return Additional_Km_Price;
    }

    public void setAdditional_Km_Price(String additional_Km_Price)
    {
        Additional_Km_Price = additional_Km_Price;
    }

    public String getAdditional_Minute_Price()
    {
        return Additional_Minute_Price;
    }

    public void setAdditional_Minute_Price(String additional_Minute_Price)
    {
        Additional_Minute_Price = additional_Minute_Price;
    }

    public String getRemark()
    {
        return Remark;
    }

    public void setRemark(String remark)
    {
        Remark = remark;
    }

    /**
     * Package_Type is free text; no allowed set of types is enforced.
     */
    public String getPackage_Type()
    {
        return Package_Type;
    }

    public void setPackage_Type(String package_Type)
    {
        Package_Type = package_Type;
    }


}
