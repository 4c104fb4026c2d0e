// Stand-in for the Helpshift support SDK's FAQ screen request.
package ui;

import com.helpshift.support.Faq;

import controller.RequestSender;
import core.TaskQueue;
import platform.Platform;

public class FaqRequest {
    public final Faq faq;

    public FaqRequest(Platform platform, TaskQueue container, RequestSender sender, Faq faq) {
        this.faq = faq;
    }
}
