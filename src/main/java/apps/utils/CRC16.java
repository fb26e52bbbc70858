/*
 * Computes a 16-bit CRC one bit at a time, taking the most significant bit of each byte first. It
 * starts from 0xFFFF, uses generator 0x1021 and applies no final XOR. All three methods run the
 * same loop, over a String's chars or over a byte array, and return the value as an int or as a
 * two-character string.
 */
package apps.utils;

public class CRC16 {
    public static int getCRC(String buf) {
        int i, j;
        char c;
        boolean bit;
        boolean c15;
        int crc = 0xffff;
        int polynomial = 0x1021;

        for (j = 0; j < buf.length(); j++) {
            c = buf.charAt(j);
            for (i = 0; i < 8; i++) {
                // Only bits 7 down to 0 of each char are fed in, so a char above 0xFF loses its
                // high byte.
                bit = ((c >> (7 - i) & 1) == 1) ? true : false;
                c15 = ((crc >> 15 & 1) == 1) ? true : false;

                // crc is an int here, so bits above 15 build up as it shifts; only bit 15 is ever
                // tested, and the mask after the loop drops the rest.
                crc <<= 1;

                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        crc &= 0xffff;
        return crc;
    }

    public static String getCRCString(String buf) {
        int i, j;
        char c;
        boolean bit;
        boolean c15;
        int crc = 0xffff;
        int polynomial = 0x1021;

        for (j = 0; j < buf.length(); j++) {
            c = buf.charAt(j);
            for (i = 0; i < 8; i++) {
                bit = ((c >> (7 - i) & 1) == 1) ? true : false;
                c15 = ((crc >> 15 & 1) == 1) ? true : false;

                crc <<= 1;

                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        // An empty string skips the loop and leaves 0xFFFF.
        crc &= 0xffff;
        String str = "";
        // The high byte comes first, so 0x29B1 becomes the char 0x29 followed by the char 0xB1.
        str = str + (char) (crc / 256);
        str = str + (char) (crc % 256);
        return str;
    }


    public static int getCRC(byte[] buffers) {
        int i, j;
        boolean bit;
        boolean c15;
        // As a char, crc is cut back to 16 bits on every shift, so the result always lies between
        // 0 and 65535.
        char crc = 0xffff;
        char polynomial = 0x1021;

        for (j = 0; j < buffers.length; j++) {
            for (i = 0; i < 8; i++) {
                bit = ((buffers[j] >> (7 - i) & 1) == 1) ? true : false;
                c15 = ((crc >> 15 & 1) == 1) ? true : false;

                crc <<= 1;

                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        crc &= 0xffff;
        return (char) crc;
    }
}
