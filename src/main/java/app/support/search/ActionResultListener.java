/*
 * Callback receiving an FaqAction and whether carrying it out succeeded.
 */
package app.support.search;

public interface ActionResultListener {

    void onActionResult(FaqAction action, boolean success);

}
