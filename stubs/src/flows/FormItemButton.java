// Stand-in for the Helpshift support SDK's form item (FormItemButton).
package flows;

public class FormItemButton extends FormItem {
    public FormItemButton(String title) {
        super(title);
    }
}
