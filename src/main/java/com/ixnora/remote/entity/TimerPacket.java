/*
 * Serializable byte holder for a timer message tagged START 0x02, carrying usedMemory, an alarm
 * hour and minute, an hour/minute/second time, then constValue.
 */
package com.ixnora.remote.entity;

import java.io.Serializable;

public class TimerPacket implements Serializable {
        private static final long serialVersionUID = 1L;
        public byte START = 0x02;

        public byte usedMemory = 0x00;
        public byte alarmHour = 0x00;
        public byte alarmMinute = 0x00;

        public byte hour = 0x00;
        public byte minute = 0x00;
        public byte second = 0x00;

        public byte constValue = 0x0A;//固定的值0x0a

}
