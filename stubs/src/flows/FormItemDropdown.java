// Stand-in for the Helpshift support SDK's form item (FormItemDropdown).
package flows;

public class FormItemDropdown extends FormItem {
    public FormItemDropdown(String title) {
        super(title);
    }
}
