// Stand-in for the Helpshift support SDK's form listener: told of back, retry and the form items' results.
package presenters;

public interface DynamicFormListener {
    void onBackPressed();

    void onRetry();

    void onItemDone(flows.FormItem item);
}
