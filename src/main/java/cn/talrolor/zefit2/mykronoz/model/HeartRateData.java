/*
 * Serializable record of a heart-rate reading or session: mode, timestamp, value, index, and min,
 * max, average and start/end timestamps. The constructors fill progressively fewer fields and
 * leave the rest at 0. toString renders all three timestamps through NumberUtils.timeStamp2format
 * for logging.
 */
package cn.talrolor.zefit2.mykronoz.model;

import apps.utils.NumberUtils;

import java.io.Serializable;

public class HeartRateData implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 666L;

    /**
     * These are the values meant for heartRate_mode, but the field is a plain int and no
     * constructor checks it against them.
     */
    public static final int MODE_STOP = 0;
    public static final int MODE_AUTO = 1;
    public static final int MODE_MAN = 2;
    public static final int MODE_UPLOAD = 3;

    public int id;
    public int heartRate_mode;
    public long heartRate_time_stamp;
    public int heartRate_value;
    public int heartRate_index;
    public int heartRate_min;
    public int heartRate_max;
    public int heartRate_avg;
    public long heartRate_start_time_stamp;
    public long heartRate_end_time_stamp;

    public HeartRateData() {
    }

    /**
     * Sets every field; the shorter constructors below leave min, max, avg and the start and end
     * timestamps at 0.
     */
    public HeartRateData(int id, int heartRate_mode, long heartRate_time_stamp, int heartRate_value, int heartRate_index, int heartRate_min, int heartRate_max, int heartRate_avg, long heartRate_start_time_stamp, long heartRate_end_time_stamp) {
        this.id = id;
        this.heartRate_mode = heartRate_mode;
        this.heartRate_time_stamp = heartRate_time_stamp;
        this.heartRate_value = heartRate_value;
        this.heartRate_index = heartRate_index;
        this.heartRate_min = heartRate_min;
        this.heartRate_max = heartRate_max;
        this.heartRate_avg = heartRate_avg;
        this.heartRate_start_time_stamp = heartRate_start_time_stamp;
        this.heartRate_end_time_stamp = heartRate_end_time_stamp;
    }

    public HeartRateData(int id, int heartRate_mode, long heartRate_time_stamp, int heartRate_value, int heartRate_index) {
        this.id = id;
        this.heartRate_mode = heartRate_mode;
        this.heartRate_time_stamp = heartRate_time_stamp;
        this.heartRate_value = heartRate_value;
        this.heartRate_index = heartRate_index;
    }

    /**
     * Same as the one above but without id, which stays 0.
     */
    public HeartRateData(int heartRate_mode, long heartRate_time_stamp, int heartRate_value, int heartRate_index) {
        this.heartRate_mode = heartRate_mode;
        this.heartRate_time_stamp = heartRate_time_stamp;
        this.heartRate_value = heartRate_value;
        this.heartRate_index = heartRate_index;
    }

    /**
     * Also leaves index at 0.
     */
    public HeartRateData(int heartRate_mode, long heartRate_time_stamp, int heartRate_value) {
        this.heartRate_mode = heartRate_mode;
        this.heartRate_time_stamp = heartRate_time_stamp;
        this.heartRate_value = heartRate_value;
    }

    /**
     * Leaves mode at 0, which equals MODE_STOP, and leaves id and index at 0 as well.
     */
    public HeartRateData(long heartRate_time_stamp, int heartRate_value) {
        this.heartRate_time_stamp = heartRate_time_stamp;
        this.heartRate_value = heartRate_value;
    }

    @Override
    public String toString() {
        // Timestamps left at 0 by the shorter constructors are still passed to timeStamp2format.
        return "HeartRateData{" +
                "id=" + id +
                ", heartRate_mode=" + heartRate_mode +
                ", heartRate_time_stamp=" + NumberUtils.timeStamp2format(heartRate_time_stamp) +
                ", heartRate_value=" + heartRate_value +
                ", heartRate_index=" + heartRate_index +
                ", heartRate_min=" + heartRate_min +
                ", heartRate_max=" + heartRate_max +
                ", heartRate_avg=" + heartRate_avg +
                ", heartRate_start_time_stamp=" + NumberUtils.timeStamp2format(heartRate_start_time_stamp) +
                ", heartRate_end_time_stamp=" + NumberUtils.timeStamp2format(heartRate_end_time_stamp) +
                '}';
    }
}
