/*
 * Serializable byte holder for a scene message tagged START 0x03: model, temp, wind, timer time,
 * alermHour/alermMinute, isALerm and isQuiet flags, then constValue.
 */
package com.ixnora.remote.entity;

import java.io.Serializable;

public class ScenePacket implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte START = 0x03;

    public byte model = 0x00;

    public byte temp = 0x00;

    public byte wind = 0x00;

    public byte timerHour = 0x00;

    public byte timerMinute = 0x00;

    public byte timerSecond = 0x00;

    public byte alermHour = 0x00;

    public byte alermMinute = 0x00;
    public byte isALerm = 0x00;
    public byte isQuiet = 0x00;

    public byte constValue = 0x0A;//固定的值0x0a

}
