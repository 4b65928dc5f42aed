/*
 * Mutable holder for one message with date, text, image, title and id, each a string stored as
 * given; unset fields read as null.
 */
package com.ixbera.app.DataUtils;

public class MessageUtils
{
    private String Date,Message,Image,Title,Message_Id;

    public String getDate()
    {
        return Date;
    }

    public void setDate(String date)
    {
        Date = date;
    }

    public String getMessage()
    {
        return Message;
    }

    public void setMessage(String message)
    {
        Message = message;
    }

    /**
     * Image is a string, not image data; nothing here loads or checks it.
     */
    public String getImage()
    {
        return Image;
    }

    public void setImage(String image)
    {
        Image = image;
    }

    public String getTitle()
    {
        return Title;
    }

    public void setTitle(String title)
    {
        Title = title;
    }

    public String getMessage_Id()
    {
        return Message_Id;
    }

    public void setMessage_Id(String message_Id)
    {
        Message_Id = message_Id;
    }
}
