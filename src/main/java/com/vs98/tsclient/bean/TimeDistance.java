/*
 * Time span from startTime to endTime with an alarm flag; toString leaves out isAlarm.
 */
package com.vs98.tsclient.bean;

public class TimeDistance {
    public long startTime;
    public long endTime;
    public boolean isAlarm;

    @Override
    public String toString() {
        return "TimeDistance{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
