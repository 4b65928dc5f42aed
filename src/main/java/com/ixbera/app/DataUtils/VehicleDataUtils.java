/*
 * Holds one vehicle record as thirteen String fields: ids, registration number, brand and model,
 * seats, certificate and licence fields, and a status. Each getter returns its field unchanged,
 * and each setter overwrites it with no validation, so any field is null until set. Setters
 * without this. still assign the fields, because each parameter starts lower-case and Java names
 * are case-sensitive.
 */
package com.ixbera.app.DataUtils;

public class VehicleDataUtils {

    /**
     * Driver_Vehicle_Id and Vehicle_Id are set independently, and nothing here keeps them
     * consistent with each other.
     */
    private String Driver_Vehicle_Id;
    private String Vehicle_Id;
    private String Vehicle_Reg_Number;
    private String Car_Image;
    private String Vehicle_Brand;
    private String Brand_Model;
    /**
     * Seats is text, so a caller using it as a number must parse it, and null or non-numeric
     * values fail at that point.
     */
    private String Seats;
    private String Vehicle_Registration_Certificate;
    private String Revenue_Licence;
    private String Insurance_Certificate;
    private String Hiring_Insurance;
    /**
     * The status is free text, with no fixed set of values enforced here.
     */
    private String Vehicle_Data_Status;
    private String Operator_Disk;

    public String getDriver_Vehicle_Id() {
        return Driver_Vehicle_Id;
    }

    /**
     * Unlike setVehicle_Id, this setter omits this., and both forms assign the field because the
     * parameter name differs in case.
     */
    public void setDriver_Vehicle_Id(String driver_Vehicle_Id) {
        Driver_Vehicle_Id = driver_Vehicle_Id;
    }

    public String getVehicle_Id() {
        return Vehicle_Id;
    }

    public void setVehicle_Id(String vehicle_Id) {
        this.Vehicle_Id = vehicle_Id;
    }

    public String getVehicle_Reg_Number() {
        return Vehicle_Reg_Number;
    }

    public void setVehicle_Reg_Number(String vehicle_Reg_Number) {
        Vehicle_Reg_Number = vehicle_Reg_Number;
    }

    public String getCar_Image() {
        return Car_Image;
    }

    public void setCar_Image(String car_Image) {
        this.Car_Image = car_Image;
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

    public String getSeats() {
        return Seats;
    }

    public void setSeats(String seats) {
        Seats = seats;
    }

    public String getVehicle_Registration_Certificate() {
        return Vehicle_Registration_Certificate;
    }

    public void setVehicle_Registration_Certificate(String vehicle_Registration_Certificate) {
        Vehicle_Registration_Certificate = vehicle_Registration_Certificate;
    }

    public String getRevenue_Licence() {
        return Revenue_Licence;
    }

    public void setRevenue_Licence(String revenue_Licence) {
        Revenue_Licence = revenue_Licence;
    }

    public String getInsurance_Certificate() {
        return Insurance_Certificate;
    }

    public void setInsurance_Certificate(String insurance_Certificate) {
        Insurance_Certificate = insurance_Certificate;
    }

    public String getHiring_Insurance() {
        return Hiring_Insurance;
    }

    public void setHiring_Insurance(String hiring_Insurance) {
        Hiring_Insurance = hiring_Insurance;
    }

    public String getVehicle_Data_Status() {
        return Vehicle_Data_Status;
    }

    public void setVehicle_Data_Status(String vehicle_Data_Status) {
        Vehicle_Data_Status = vehicle_Data_Status;
    }

    public String getOperator_Disk() {
        return Operator_Disk;
    }

    public void setOperator_Disk(String operator_Disk) {
        Operator_Disk = operator_Disk;
    }
}
