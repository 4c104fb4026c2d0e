// Stand-in for the Helpshift support SDK's message query.
package model;

public class MessageQuery {
    public final boolean inGoal;
    public final Long startTime;

    public MessageQuery(boolean inGoal, Long startTime) {
        this.inGoal = inGoal;
        this.startTime = startTime;
    }
}
