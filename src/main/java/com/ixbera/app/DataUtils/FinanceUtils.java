/*
 * Mutable holder for one finance entry: date, description, amount, a separate Amount_Sign, and
 * finance, ride and share-meter ids. All are strings with no validation, and unset fields read as
 * null.
 */
package com.ixbera.app.DataUtils;

public class FinanceUtils
{
    private String Date, Descriptions, Amount, Amount_Sign, Finance_Id, Ride_Id, Share_Meter_Id;

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getDescriptions() {
        return Descriptions;
    }

    public void setDescriptions(String descriptions) {
        Descriptions = descriptions;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    /**
     * The sign is stored apart from Amount and is never combined with it here, so callers apply it
     * themselves.
     */
    public String getAmount_Sign() {
        return Amount_Sign;
    }

    public void setAmount_Sign(String amount_Sign) {
        Amount_Sign = amount_Sign;
    }

    public String getFinance_Id() {
        return Finance_Id;
    }

    public void setFinance_Id(String finance_Id) {
        Finance_Id = finance_Id;
    }

    public String getRide_Id() {
        return Ride_Id;
    }

    public void setRide_Id(String ride_Id) {
        Ride_Id = ride_Id;
    }

    public String getShare_Meter_Id() {
        return Share_Meter_Id;
    }

    public void setShare_Meter_Id(String share_Meter_Id) {
        Share_Meter_Id = share_Meter_Id;
    }
}
