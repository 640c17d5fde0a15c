package com.pax.api.scanner;

import java.util.HashMap;

/**
 * Scanner settings by name, e.g. "preferences_use_front_ccd" (Boolean).
 */
public class BarcodeParam {

    public HashMap<String, Object> paramMap;

    public BarcodeParam() {
    }
}
