/*
 * IScanCodec.decode returns this object, which holds a content string and a format string, both
 * null until set.
 */
package com.pax.dal.entity;

public class DecodeResult {
    private String content;
    private String format;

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
