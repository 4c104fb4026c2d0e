/*
 * Callback for a flow to request an FaqAction or report its end.
 */
package app.support.search;

public interface FlowActionListener {

    void handleAction(FaqAction action);

    void onFlowEnded();

}
