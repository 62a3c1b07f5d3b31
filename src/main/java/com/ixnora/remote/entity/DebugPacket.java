/*
 * Plain holder of diagnostic readings in mixed widths (byte, short, int) with no initializers, so
 * every field reads zero until a caller fills it in.
 */
package com.ixnora.remote.entity;

public class DebugPacket {
        public byte firmware_ver;
        public byte ShutdownReason;
        public byte build_flags;
        public byte protocol_ver;

        public short temp_actual;
        public short temp_demand;
        public short fan_demand;
        public short fan_actual;
        public byte amb_temp;

        public int rt_hour;
        public byte hose_offset;
        public byte act_temp;

        public byte NTC1;
        public byte NTC2;

        public short fan_drive;
        public int rt_min;
        public int hightimer;

        public short i_error;
        public byte HeatPWM;
}
