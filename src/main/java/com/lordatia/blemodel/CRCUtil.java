/*
 * Computes the CRC-16 that MediaOp appends to each frame body, bit by bit over the first length
 * entries; length must not exceed the array's size.
 */
package com.lordatia.blemodel;

/**
 * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001.
 */
public class CRCUtil {

    public static int calculateCRC16(int[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Only each entry's low eight bits count, so a value above 255 is folded in as its low
            // byte.
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }
}
