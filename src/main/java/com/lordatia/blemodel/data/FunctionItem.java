/*
 * Pairs a title with an icon value for one function entry.
 */
package com.lordatia.blemodel.data;

public class FunctionItem {
    public String title;
    public int icon;

    public FunctionItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }
}
