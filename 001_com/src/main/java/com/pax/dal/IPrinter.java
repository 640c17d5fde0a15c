/*
 * Declares printer calls that each throw PrinterDevException. printStr takes text with a separate
 * charset string, step takes a short pixel count, and the double width and height calls take two
 * booleans.
 */
package com.pax.dal;

import com.pax.dal.exceptions.PrinterDevException;

public interface IPrinter {
    void init() throws PrinterDevException;

    void fontSet(byte asciiFontType, byte cFontType) throws PrinterDevException;

    void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException;

    void printStr(String str, String charset) throws PrinterDevException;

    void step(short pixel) throws PrinterDevException;

    void setGray(int level) throws PrinterDevException;

    void doubleWidth(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException;

    void doubleHeight(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException;

    void start() throws PrinterDevException;
}
