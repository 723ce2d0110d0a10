/*
 * Holds a kick-off date and time and converts it once to epoch milliseconds with a Calendar in the
 * device's default time zone. Callers must run calculate() before reading getTimeInMillis().
 */
package zalvirex.api;

import java.util.Calendar;

/**
 * A kick-off time given as the next-game reply sends it (month 1-12, local time of the device's
 * time zone, which the request names). calculate() turns it into epoch milliseconds.
 */
public class CountdownDate {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private long timeInMillis = 0;

    public CountdownDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public void calculate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds, so the same fields always give the same result,
        // ending in 000.
        calendar.clear();
        // Calendar months start at 0.
        calendar.set(year, month - 1, day, hour, minute, second);
        timeInMillis = calendar.getTimeInMillis();
    }

    /**
     * 0 until calculate() has run.
     */
    public long getTimeInMillis() {
        return timeInMillis;
    }
}
