/* Stand-in for the phone maker's miui.date.Calendar: the current time. */
package miui.date;

public class Calendar {
    private final long mTimeInMillis = System.currentTimeMillis();

    public long getTimeInMillis() {
        return mTimeInMillis;
    }
}
