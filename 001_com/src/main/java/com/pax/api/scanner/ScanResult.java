package com.pax.api.scanner;

/**
 * One decoded barcode: its content and the name of its format (e.g. "QR Code").
 */
public class ScanResult {

    private String content;
    private String format;

    public ScanResult() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
