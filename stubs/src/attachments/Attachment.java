// Stand-in for the Helpshift support SDK's attachment.
package attachments;

public class Attachment {
}
