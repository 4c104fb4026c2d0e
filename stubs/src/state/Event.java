// Stand-in for the Helpshift support SDK's timeline event.
package state;

public class Event {
}
