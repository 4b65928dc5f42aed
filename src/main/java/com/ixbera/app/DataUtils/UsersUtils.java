/*
 * Plain mutable holder for one user record with six String fields, each read and replaced through
 * a getter and setter that apply no checks.
 */
package com.ixbera.app.DataUtils;

public class UsersUtils {
    private String User_Id;
    private String User_Name;
    /**
     * Credit_Limit and Finance_Total are strings, so comparing them as amounts needs parsing
     * first, because string comparison ranks "9" above "10".
     */
    private String Credit_Limit;
    private String Profile_Image;
    private String Finance_Total;
    /**
     * Category is free text, and nothing here restricts it to a set of values.
     */
    private String Category;

    public String getUser_Id() {
        return User_Id;
    }

    public void setUser_Id(String user_Id) {
        this.User_Id = user_Id;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public void setUser_Name(String user_Name) {
        this.User_Name = user_Name;
    }

    public String getCredit_Limit() {
        return Credit_Limit;
    }

    public void setCredit_Limit(String credit_Limit) {
        this.Credit_Limit = credit_Limit;
    }

    public String getProfile_Image() {
        return Profile_Image;
    }

    public void setProfile_Image(String profile_Image) {
        this.Profile_Image = profile_Image;
    }

    public String getFinance_Total() {
        return Finance_Total;
    }

    public void setFinance_Total(String finance_Total) {
        this.Finance_Total = finance_Total;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        this.Category = category;
    }
}
