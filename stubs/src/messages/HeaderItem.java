// Stand-in for the Helpshift support SDK's conversation header item.
package messages;

public class HeaderItem extends Message {
    public final String date;
    public final boolean flag;

    public HeaderItem(String date, long timestamp, boolean flag) {
        this.date = date;
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
