/*
 * Holds one home-screen entry as plain mutable fields, each read and replaced through its own
 * accessor with no checks.
 */
package com.ixbera.app.DataUtils;

public class PassengerHomeUtils {

    private String Home_Name;
    private String Home_Icon;
    private String Home_Id;
    /**
     * A boxed Boolean, so it is null until setIs_Active runs, and unboxing that null into a
     * boolean throws NullPointerException.
     */
    private Boolean Is_Active;

    public Boolean getIs_Active() {
        return Is_Active;
    }

    public void setIs_Active(Boolean is_Active) {
        Is_Active = is_Active;
    }

    public String getHome_Name() {
        return Home_Name;
    }

    public void setHome_Name(String home_Name) {
        this.Home_Name = home_Name;
    }

    public String getHome_Icon() {
        return Home_Icon;
    }

    public void setHome_Icon(String home_Icon) {
        this.Home_Icon = home_Icon;
    }

    public String getHome_Id() {
        return Home_Id;
    }

    public void setHome_Id(String home_Id) {
        this.Home_Id = home_Id;
    }
}
