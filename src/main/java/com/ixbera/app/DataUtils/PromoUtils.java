/*
 * Plain holder for a promotion's title, description and image string. The public fields and the
 * getter/setter pairs read and write the same three values, so callers may use either.
 */
package com.ixbera.app.DataUtils;

public class PromoUtils {

    public String Title;
    public String Description;
    public String Promo_Image;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getPromo_Image() {
        return Promo_Image;
    }

    public void setPromo_Image(String promo_Image) {
        Promo_Image = promo_Image;
    }
}
