// Stand-in for the Helpshift support SDK's message meta: order, time, label and status of a message.
package conversation;

import state.ReadStatus;

public class MessageMeta {
    public long id;
    public Integer order;
    public long timestamp;
    public boolean hidden;
    public boolean skipLabel;
    public String label;
    public ReadStatus status = ReadStatus.UNKNOWN;
}
