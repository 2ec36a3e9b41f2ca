/*
 * Holds one live value: its index, title, float reading and unit.
 */
package com.lordatia.blemodel.data;

/**
 * One live data item. The no-argument form is the error bean for a damaged frame.
 */
public class RealDataBean {
    public int index;
    public String title;
    public float data;
    public String unit;
    public boolean error;

    public RealDataBean() {
        error = true;
    }

    /**
     * error stays false here, so only the no-argument form marks a failure.
     */
    public RealDataBean(int index, String title, float data, String unit) {
        this.index = index;
        this.title = title;
        this.data = data;
        this.unit = unit;
    }
}
