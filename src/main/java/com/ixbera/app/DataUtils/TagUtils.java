/*
 * Pairs a tag name with its count, both stored as strings.
 */
package com.ixbera.app.DataUtils;

public class TagUtils {

    private String Tag_Name;
    /**
     * The count is held as text, and parsing it is left to callers.
     */
    private String Tag_Count;

    public String getTag_Name() {
        return Tag_Name;
    }

    public void setTag_Name(String tag_Name) {
        Tag_Name = tag_Name;
    }

    public String getTag_Count() {
        return Tag_Count;
    }

    public void setTag_Count(String tag_Count) {
        Tag_Count = tag_Count;
    }
}
