// Stand-in for the Helpshift support SDK's issue store.
package issues;

public class IssueStore {
}
