/*
 * Holds a category number and its name, or, through the no-argument form, a flagged error with
 * category 0 and name null.
 */
package com.lordatia.blemodel.data;

/**
 * A parameter category. The no-argument form is the error bean for a damaged frame.
 */
public class ParamCategoryBean {
    public int category;
    public String name;
    public boolean error;

    public ParamCategoryBean() {
        error = true;
    }

    public ParamCategoryBean(int category, String name) {
        this.category = category;
        this.name = name;
    }
}
