// Stand-in for the Helpshift support SDK's date separator item.
package messages;

public class DateItem extends Message {
    public final String date;
    public final boolean flag;

    public DateItem(String date, long timestamp, boolean flag) {
        this.date = date;
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
