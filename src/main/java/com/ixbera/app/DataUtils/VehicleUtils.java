/*
 * Holds one vehicle type entry: an id, a name, a tariff id and four icon strings, each with a
 * plain getter and a setter that stores the value unchanged.
 */
package com.ixbera.app.DataUtils;

public class VehicleUtils {
    private String Vehicle_Id;
    private String Vehicle_Name;
    private String Vehicle_Icon;
    /**
     * Vehicle_Icon_Selected, Vehicle_Icon_Busy and Vehicle_Available_Icon are independent of
     * Vehicle_Icon, and nothing here chooses among them or falls back when one is null.
     */
    private String Vehicle_Icon_Selected;
    private String Vehicle_Icon_Busy;
    /**
     * Tariff_Id is only stored alongside the vehicle, with no lookup or check against any tariff
     * done here.
     */
    private String Tariff_Id;
    private String Vehicle_Available_Icon;

    public String getVehicle_Id() {
        return Vehicle_Id;
    }

    public void setVehicle_Id(String vehicle_Id) {
        Vehicle_Id = vehicle_Id;
    }

    public String getVehicle_Name() {
        return Vehicle_Name;
    }

    public void setVehicle_Name(String vehicle_Name) {
        Vehicle_Name = vehicle_Name;
    }

    public String getVehicle_Icon() {
        return Vehicle_Icon;
    }

    public void setVehicle_Icon(String vehicle_Icon) {
        Vehicle_Icon = vehicle_Icon;
    }

    public String getVehicle_Icon_Selected() {
        return Vehicle_Icon_Selected;
    }

    public void setVehicle_Icon_Selected(String vehicle_Icon_Selected) {
        Vehicle_Icon_Selected = vehicle_Icon_Selected;
    }

    public String getVehicle_Icon_Busy() {
        return Vehicle_Icon_Busy;
    }

    public void setVehicle_Icon_Busy(String vehicle_Icon_Busy) {
        Vehicle_Icon_Busy = vehicle_Icon_Busy;
    }

    public String getTariff_Id() {
        return Tariff_Id;
    }

    public void setTariff_Id(String tariff_Id) {
        Tariff_Id = tariff_Id;
    }

    public String getVehicle_Available_Icon() {
        return Vehicle_Available_Icon;
    }

    public void setVehicle_Available_Icon(String vehicle_Available_Icon) {
        Vehicle_Available_Icon = vehicle_Available_Icon;
    }
}
