package com.pax.dal.impl;

import android.content.Context;

import com.pax.api.PrintException;
import com.pax.api.PrintManager;
import com.pax.dal.IPrinter;
import com.pax.dal.exceptions.EPrintDevException;
import com.pax.dal.exceptions.PrinterDevException;

/**
 * Singleton printer over PrintManager. Public, with public methods, because apps reach it by
 * reflection. A PrintException's code is mapped to the DAL enum, so callers only see
 * PrinterDevException.
 */
public class PrinterImpl implements IPrinter {
    private static PrinterImpl instance;
    private Context context;

    private PrinterImpl() {
    }

    public synchronized static PrinterImpl getInstance() {
        if (instance == null) {
            instance = new PrinterImpl();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private static PrinterDevException toDevException(PrintException e) {
        e.printStackTrace();
        EPrintDevException exception = DevErrorMapper.getInstance().toPrintException(e.exceptionCode);
        return new PrinterDevException(exception);
    }

    private static PrintManager manager() throws PrinterDevException {
        try {
            return PrintManager.getInstance();
        } catch (PrintException e) {
            throw toDevException(e);
        }
    }

    /**
     * Clears the page buffer and the font, spacing and size settings.
     */
    @Override
    public void init() throws PrinterDevException {
        try {
            manager().prnInit();
        } catch (PrintException e) {
            throw toDevException(e);
        }
    }

    @Override
    public void fontSet(byte asciiFontType, byte cFontType) throws PrinterDevException {
        manager().prnFontSet(asciiFontType, cFontType);
    }

    @Override
    public void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException {
        manager().prnSpaceSet(wordSpace, lineSpace);
    }

    /**
     * Adds the text to the page buffer in the given charset; nothing prints before start().
     */
    @Override
    public void printStr(String str, String charset) throws PrinterDevException {
        try {
            manager().prnStr(str, charset);
        } catch (PrintException e) {
            throw toDevException(e);
        }
    }

    @Override
    public void step(short pixel) throws PrinterDevException {
        manager().prnStep(pixel);
    }

    @Override
    public void setGray(int level) throws PrinterDevException {
        manager().prnSetGray(level);
    }

    @Override
    public void doubleWidth(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException {
        manager().prnDoubleWidth(isAscDouble ? 1 : 0, isLocalDouble ? 1 : 0);
    }

    @Override
    public void doubleHeight(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException {
        manager().prnDoubleHeight(isAscDouble ? 1 : 0, isLocalDouble ? 1 : 0);
    }

    /**
     * Prints the page buffer; a printer fault (out of paper, overheating, ...) is thrown with its
     * code.
     */
    @Override
    public void start() throws PrinterDevException {
        try {
            manager().prnStart();
        } catch (PrintException e) {
            throw toDevException(e);
        }
    }
}
