/*
 * Bundles a reply's command code with its parsed content, kept as a plain Object, and a
 * completeness flag, all set once in the constructor.
 */
package com.lordatia.blemodel.data;

/**
 * One result from the device: the command it answers, its parsed content, and whether the frame
 * was complete (false for an interim report while a frame is still arriving).
 */
public class ResultBean {
    public String cmd;
    public Object obj;
    public boolean isComplete;

    public ResultBean(String cmd, Object obj, boolean isComplete) {
        this.cmd = cmd;
        this.obj = obj;
        this.isComplete = isComplete;
    }
}
