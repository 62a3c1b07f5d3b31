/*
 * Mutable byte fields for a button message, tagged by START 0x01 and ending with constValue.
 */
package com.ixnora.remote.entity;

public class ButtonDataPacket {
    public byte START = 0x01;

    public byte command = 0x00;
    public byte model = 0x00;

    public byte hour = 0x00;
    public byte minute = 0x00;
    public byte second = 0x00;

    public byte constValue = 0x0A;//固定的值0x0a
}
