/*
 * Plain record of one device state; DbHelper stores every field except currentStep and dualzone,
 * and treats a negative recordId as "assign new".
 */
package com.ixnora.remote.entity;

public class RunningStatus {
    public int recordId;
    public int operatingMode;
    public int currentTemp;
    public int fanSpeed;
    public int timerHour;
    public int timerMinute;
    public int timerSecond;
    public int alarmHour;
    public int alarmMinute;
    public int alarmMemoryNumber;
    public int muteFlag;
    public int currentStep;
    public int customSetpoint;
    public boolean dualzone;
}
