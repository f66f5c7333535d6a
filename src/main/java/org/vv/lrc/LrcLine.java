/*
 * Holds one parsed lyric line: its start time in milliseconds from the track start, and the text
 * that follows its time tag.
 */
package org.vv.lrc;

public class LrcLine {
    private int millisecond;
    private String lrc;

    public int getMillisecond() {
        return millisecond;
    }

    public void setMillisecond(int millisecond) {
        this.millisecond = millisecond;
    }

    public String getLrc() {
        return lrc;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public LrcLine(int millisecond, String lrc) {
        this.millisecond=millisecond;
        this.lrc=lrc;
    }
}
