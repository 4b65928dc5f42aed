/*
 * Plain mutable holder for one call-log entry: user name and id, date-time, status and log id. All
 * are strings set one by one, nothing is validated, and an unset field reads as null.
 */
package com.ixbera.app.DataUtils;

public class CallUtils
{
    private String User_Name, User_Id, Date_Time, Status, Call_Log_Id;

    public String getUser_Name()
    {
        return User_Name;
    }

    public void setUser_Name(String user_Name)
    {
        User_Name = user_Name;
    }

    public String getUser_Id()
    {
        return User_Id;
    }

    public void setUser_Id(String user_Id)
    {
        User_Id = user_Id;
    }

    public String getDate_Time()
    {
        return Date_Time;
    }

    public void setDate_Time(String date_Time)
    {
        Date_Time = date_Time;
    }

    public String getStatus()
    {
        return Status;
    }

    public void setStatus(String status)
    {
        Status = status;
    }

    public String getCall_Log_Id()
    {
        return Call_Log_Id;
    }

    public void setCall_Log_Id(String call_Log_Id)
    {
        Call_Log_Id = call_Log_Id;
    }

}
