// Stand-in for the Helpshift support SDK's form item (FormItemSwitch).
package flows;

public class FormItemSwitch extends FormItem {
    public FormItemSwitch(String title) {
        super(title);
    }
}
