package com.lordatia.blemodel.data;

/**
 * Pairs an id string with a content string for one selectable entry.
 */
public class SpinnerItem {
    public String id;
    public String content;

    public SpinnerItem(String id, String content) {
        this.id = id;
        this.content = content;
    }
}
