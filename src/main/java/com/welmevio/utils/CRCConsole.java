/*
 * Computes a 16-bit CRC over a fixed hex message and prints its high and low bytes in hex. calcCrc
 * starts from 0xffff and feeds each byte through the 16-entry table as two nibbles, high first and
 * then low.
 */
package com.welmevio.utils;

import net.ihg.util.HexStringX;

public class CRCConsole {
    public static void main(String[] args) {
        try {
            String hexMessage = "ff2822000010001b01ff0101c7110d37fc000001be00020500000f0080300000ff2822000010001b01ff0101bb110d000000000000000";
            byte[] message = HexStringX.getArrayFromHexString(hexMessage);
            // The range starts at index 1, skipping byte 0, and covers message[1] + 4 bytes, where
            // message[1] is read as a signed Java byte.
            short crc = calcCrc(message, 1, message[1] + 4);
            System.out.println("CRC " + HexStringX.printHex((crc >> 8) & 0x000000FF)
                    + " " + HexStringX.printHex(crc & 0x000000FF));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static int[] crcTable = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
    };

    private static short calcCrc(byte [] message, int offset, int length) {

        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {

            // crc >> 12 takes the top nibble as the table index, which stays in 0..15 because crc
            // is masked to 16 bits after each step. For example, the first step from 0xffff uses
            // crcTable[15]. The & 0xF keeps a negative byte's sign extension out of the shifted-in
            // nibble.
            crc = ((crc << 4) | ((message[i] >> 4) & 0xF)) ^ crcTable[crc >> 12];
            crc = crc & 0xffff;
            crc = ((crc << 4) | ((message[i] >> 0) & 0xF)) ^ crcTable[crc >> 12];
            crc = crc & 0xffff;
        }
        return (short)crc;
    }
}
