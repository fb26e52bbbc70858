/*
 * Turns a time-format setting into the five-byte command sent to the watch. A caller first
 * converts the format string into an order code with getOrderType, then passes that code and a
 * unit string to getTimeorderBytes, which picks one of two fixed arrays for the code. No state is
 * kept between calls.
 */
package apps.utils;

import android.content.Context;
import android.util.Log;

public class TimeFormatHelper {
    // Builds the watch command for the time format; unit "0" selects the first variant of each pair.
    public static byte[] getTimeorderBytes(int orderType, Context ct, String unit, boolean mIsZefit2) {
        // Stays null when orderType matches no case, e.g. 0 or 26; getOrderType only produces
        // listed codes, but a caller passing its own code must handle a null result.
        byte[] bytes = null;
        switch (orderType) {
            case 2:
                // Writing the literal first makes a null unit pick the second array instead of
                // throwing.
                if("0".equals(unit)){
                    // Each call allocates a fresh array, so a caller may change the returned bytes
                    // without affecting later calls; across all arrays only the fourth byte varies
                    // with orderType and unit.
                    bytes = new byte[]{110, 1, 52, 3, -113};
                }else{
                    bytes = new byte[]{110, 1, 52, 1, -113};
                }
                break;
            case 3:
                if("0".equals(unit)){
                    bytes = new byte[]{110, 1, 52, 2, -113};
                }else{
                    bytes = new byte[]{110, 1, 52, 0, -113};
                }
                break;
            case 21:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 38, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 36, -113};
                }
                break;
            case 22:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 34, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 32, -113};
                }
                break;
            case 24:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 54, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 52, -113};
                }
                break;
            case 23:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 50, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 48, -113};
                }
                break;
            case 19:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 46, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 44, -113};
                }
                break;
            case 20:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 42, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 40, -113};
                }
                break;
            case 25:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 62, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 60, -113};
                }
                break;
            // Codes jump from 25 to 32 with nothing between; case order in the switch does not
            // matter, as 24 listed before 23 shows.
            case 32:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 58, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 56, -113};
                }
                break;
            case 33:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 98, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 96, -113};
                }
                break;
            case 34:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, 99, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, 97, -113};
                }
                break;
            case 35:
                if ("0".equals(unit)) {
                    // Java bytes are signed, so these negative literals are how values above 127
                    // are written in a byte array.
                    bytes = new byte[]{110, 1, 52, -94, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, -96, -113};
                }
                break;
            case 36:
                if ("0".equals(unit)) {
                    bytes = new byte[]{110, 1, 52, -93, -113};
                } else {
                    bytes = new byte[]{110, 1, 52, -95, -113};
                }
                break;
            default:
                break;
        }

        return bytes;
    }

    public static int getOrderType(String time_format) {
        // Starting at 2 makes an unknown, empty or null format behave like "12"; for example
        // "24_h" yields 2.
        int orderType = 2;
        // Literals on the left keep null input from throwing; the fourteen recognised strings map
        // one-to-one onto the fourteen cases of getTimeorderBytes.
        if ("12".equals(time_format)) {
            orderType = 2;
        } else if ("24".equals(time_format)) {
            orderType = 3;
        } else if ("24_d".equals(time_format)) {
            orderType = 21;
        } else if ("24_d_b".equals(time_format)) {
            orderType = 22;
        } else if ("12_d".equals(time_format)) {
            orderType = 24;
        } else if ("12_d_b".equals(time_format)) {
            orderType = 23;
        } else if ("12_v".equals(time_format)) {
            orderType = 19;
        } else if ("24_v".equals(time_format)) {
            orderType = 20;
        } else if ("12_d_b_v".equals(time_format)) {
            orderType = 25;
        } else if ("24_d_b_v".equals(time_format)) {
            orderType = 32;
        } else if ("24_d_b_h".equals(time_format)) {
            orderType = 33;
        } else if ("12_d_b_h".equals(time_format)) {
            orderType = 34;
        } else if ("24_b_h_v".equals(time_format)) {
            orderType = 35;
        } else if ("12_b_h_v".equals(time_format)) {
            orderType = 36;
        }
        // Logs every lookup at debug level, including the fallback result for unrecognised
        // formats.
        Log.d("TimeFormatHelper", "timer format:" + time_format + ",orderType:" + orderType);
        return orderType;
    }
}
