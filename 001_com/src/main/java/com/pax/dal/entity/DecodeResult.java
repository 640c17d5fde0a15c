package com.pax.dal.entity;

public class DecodeResult {
    private String content;
    private String format;

    public void setContent(String content) {
        this.content = content;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
