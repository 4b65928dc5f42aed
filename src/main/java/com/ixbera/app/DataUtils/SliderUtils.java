/*
 * Holds one slider entry's id and image as strings.
 */
package com.ixbera.app.DataUtils;

public class SliderUtils {

    /**
     * These fields are public, so callers can read or change them directly without going through
     * the accessors below.
     */
    public String Slider_Id;
    public String Slider_Image;

    public String getSlider_Id() {
        return Slider_Id;
    }

    public void setSlider_Id(String slider_Id) {
        Slider_Id = slider_Id;
    }

    public String getSlider_Image() {
        return Slider_Image;
    }

    public void setSlider_Image(String slider_Image) {
        Slider_Image = slider_Image;
    }
}
