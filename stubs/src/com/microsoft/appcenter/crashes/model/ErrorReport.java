// Stand-in for App Center's crash report (com.microsoft.appcenter.crashes.model.ErrorReport).
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
    private String id;
    private String stackTrace;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
