package com.pax.api.scanner.lite;

/**
 * A code type (symbology) the decoder knows, by name and decoder id, and whether it is switched on.
 */
public class SymbolType {

    private String name;
    private int id;
    private boolean checked;

    public SymbolType(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
