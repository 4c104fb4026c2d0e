// Stand-in for App Center's crash attachment (com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog).
package com.microsoft.appcenter.crashes.ingestion.models;

import java.nio.charset.StandardCharsets;

public class ErrorAttachmentLog {
    private final byte[] data;
    private final String fileName;
    private final String contentType;

    private ErrorAttachmentLog(byte[] data, String fileName, String contentType) {
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text.getBytes(StandardCharsets.UTF_8), fileName, "text/plain");
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
