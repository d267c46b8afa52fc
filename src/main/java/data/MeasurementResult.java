package data;

import java.util.Date;

/**
 * One measurement: the mode it was taken in, when, its value and the colour of its place on the
 * scale.
 */
public class MeasurementResult {

    public final int target;
    public final Date date;
    public final int value;
    public int statusColor;

    public MeasurementResult(int target, Date date, int value) {
        this.target = target;
        this.date = date;
        this.value = value;
    }

    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
    }
}
