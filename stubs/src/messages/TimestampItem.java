// Stand-in for the Helpshift support SDK's time label item.
package messages;

public class TimestampItem extends Message {
    public final String label;
    public final String date;
    public final boolean first;

    public TimestampItem(String label, String date, long timestamp, boolean first) {
        this.label = label;
        this.date = date;
        this.timestamp = timestamp;
        this.first = first;
    }
}
