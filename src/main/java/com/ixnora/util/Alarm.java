package com.ixnora.util;

/**
 * The single alarm time of the old protocol. The alarm dialog sets it and AlarmService reads it
 * each minute.
 */
public class Alarm {
    private static Alarm instance;

    public int hour;
    public int minute;
    public String am;

    public static synchronized Alarm getInstance() {
        if (instance == null) {
            instance = new Alarm();
        }
        return instance;
    }
}
