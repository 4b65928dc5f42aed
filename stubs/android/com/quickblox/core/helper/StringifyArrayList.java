// Stand-in for the QuickBlox SDK: com.quickblox.core.helper.StringifyArrayList.
package com.quickblox.core.helper;

import android.text.TextUtils;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {

    public String getItemsAsString() {
        return TextUtils.join(",", this);
    }
}
