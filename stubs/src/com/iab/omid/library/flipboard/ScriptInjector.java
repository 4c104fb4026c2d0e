// Stand-in for the IAB Open Measurement SDK's script injector (com.iab.omid.library.flipboard.ScriptInjector):
// puts the service script at the top of the ad HTML.
package com.iab.omid.library.flipboard;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        return "<script type=\"text/javascript\">" + scriptContent + "</script>" + html;
    }
}
