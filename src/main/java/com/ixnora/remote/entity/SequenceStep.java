package com.ixnora.remote.entity;

/**
 * One step of a sequence. operatingMode is 0 wait, 1 turbo, 2 heat, 3 cool; currentFan counts 5%
 * steps from 1 to 20; heat_setpoint is in half degrees Celsius. fan_adjust and heat_adjust hold
 * the trims seen while the step ran.
 */
public class SequenceStep {
    public boolean enabled;
    public int operatingMode;
    public int currentFan;
    public int remain_hour;
    public int remain_minute;
    public int remain_sec;
    public int heat_setpoint;
    public int fan_adjust;
    public int heat_adjust;

    public SequenceStep(boolean enabled, int operatingMode, int currentFan, int remain_hour,
                        int remain_minute, int remain_sec, int heat_setpoint, int fan_adjust, int heat_adjust) {
        this.enabled = enabled;
        this.operatingMode = operatingMode;
        this.currentFan = currentFan;
        this.remain_hour = remain_hour;
        this.remain_minute = remain_minute;
        this.remain_sec = remain_sec;
        this.heat_setpoint = heat_setpoint;
        this.fan_adjust = fan_adjust;
        this.heat_adjust = heat_adjust;
    }

    /**
     * No adjustment: the trims equal the step's own fan and setpoint.
     */
    public SequenceStep(boolean enabled, int operatingMode, int currentFan, int remain_hour,
                        int remain_minute, int remain_sec, int heat_setpoint) {
        this(enabled, operatingMode, currentFan, remain_hour, remain_minute, remain_sec, heat_setpoint,
                currentFan, heat_setpoint);
    }
}
