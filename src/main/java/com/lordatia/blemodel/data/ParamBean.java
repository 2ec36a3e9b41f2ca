/*
 * Holds one parameter as parsed from a device reply, in public fields that the constructors fill
 * and that screens update as gears are chosen.
 */
package com.lordatia.blemodel.data;

import java.util.List;

/**
 * One device parameter and its gears. curIndex is the gear the device has set, preparGear the one
 * chosen but not yet written, defIndex the default. multiplier is the step maximum, -1 when the
 * gears are named only. The no-argument form is the error bean for a damaged frame.
 */
public class ParamBean {
    public int category;
    public int paramIndex;
    public int curIndex;
    public int preparGear;
    public int defIndex;
    public int multiplier;
    public String title;
    public List<String> gearList;
    public boolean error;

    public ParamBean() {
        error = true;
    }

    public ParamBean(int category, int paramIndex, int curIndex, int accuracy1, int accuracy2, int stepMin,
                     int stepMax, String unit, String title, List<String> gearList, int defIndex) {
        this.category = category;
        this.paramIndex = paramIndex;
        this.curIndex = curIndex;
        // multiplier takes stepMax as given. This form leaves preparGear at 0, not at curIndex,
        // and error at false, so only the no-argument form marks a failure.
        this.multiplier = stepMax;
        this.title = title;
        this.gearList = gearList;
        this.defIndex = defIndex;
    }
}
