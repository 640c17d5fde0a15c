/*
 * Drives the PrintManager singleton through bitmap packing, null input, font limits and paper-out,
 * and reads the output back from MonPrinter's record of printed lines. setUp re-initialises the
 * shared printer and drains that record, so each test checks only its own output. tearDown clears
 * the paper-out flag so a later test does not inherit it.
 */
package com.pax.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pax.api.model.ST_FONT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pax.util.MonPrinter;

/**
 * PrintManager over the terminal's device layer (pax.util stand-ins). PukManager's rules are checked
 * through the DAL in DevicesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintAndPukManagerTest {
    private PrintManager printer;

    @Before
    public void setUp() throws Exception {
        printer = PrintManager.getInstance();
        // getInstance gives every test the same printer, so prnInit runs before each one;
        // takePrinted here throws away anything earlier tests left behind.
        printer.prnInit();
        MonPrinter.takePrinted();
    }

    @After
    public void tearDown() {
        MonPrinter.setPaperOut(false);
    }

    @Test
    public void bitmapIsPackedMsbFirstInPacketsOf255Rows() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(20, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // Column 0 is black on all 300 rows and column 9 only on even rows, so even and odd rows
        // pack to different bytes.
        for (int y = 0; y < 300; y++) {
            bmp.setPixel(0, y, Color.BLACK);
            if (y % 2 == 0) {
                bmp.setPixel(9, y, Color.BLACK);
            }
        }
        bmp.setPixel(1, 0, Color.rgb(127, 127, 127));      // dark grey: below 128
        // Both bitmaps are queued and sent by one prnStart, so the record gets 255 + 45 rows for
        // the first bitmap and the same split for the second, four images in all.
        printer.prnBitmap(bmp);
        printer.prnBitmap(bmp, 0);                         // threshold 0 prints nothing
        printer.prnStart();

        List<MonPrinter.Line> paper = MonPrinter.takePrinted();
        assertEquals(4, paper.size());
        byte[][] first = paper.get(0).image;
        assertEquals(255, first.length);
        assertEquals(45, paper.get(1).image.length);
        // Packing is MSB first: column 0 is bit 0x80 and the grey column 1 is bit 0x40 of byte 0,
        // while column 9 is bit 0x40 of byte 1. The grey 127 counts as a dot at the default
        // threshold.
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x40, 0x00}, first[0]);     // 20 dots -> 3 bytes
        assertArrayEquals(new byte[]{(byte) 0x80, 0x00, 0x00}, first[1]);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x00, 0x00}, paper.get(1).image[0]);  // row 255
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x00}, paper.get(1).image[1]);  // row 256
        // The threshold-0 copy keeps the same row width, but every byte is zero.
        assertArrayEquals(new byte[3], paper.get(2).image[0]);
    }

    @Test
    public void printerErrorsCarryTheirCodes() throws Exception {
        try {
            // A null bitmap and null text both fail with code 98.
            printer.prnBitmap(null);
            fail();
        } catch (PrintException e) {
            assertEquals(98, e.exceptionCode);
        }
        try {
            printer.prnStr(null, "UTF-8");
            fail();
        } catch (PrintException e) {
            assertEquals(98, e.exceptionCode);
        }
        ST_FONT big = new ST_FONT();
        big.Width = 64;
        big.Height = 64;
        try {
            // A 64x64 font is over the 48x48 limit; the device's -3 arrives as the byte 0xFD,
            // which is -3 in two's complement.
            printer.prnSelectFont(big, new ST_FONT());
            fail();
        } catch (PrintException e) {
            assertEquals((byte) 0xFD, e.exceptionCode);      // device -3
            assertTrue(e.getMessage().contains("SingleCodeFont is over the 48*48"));
        }
        MonPrinter.setPaperOut(true);
        // prnStr only queues the text. The paper-out error is raised at prnStart, and prnStatus
        // then reports the same code.
        printer.prnStr("x\n", "UTF-8");
        try {
            printer.prnStart();
            fail();
        } catch (PrintException e) {
            assertEquals(PrintException.OUT_OF_PAPER, e.exceptionCode);
            assertEquals("Out of paper", e.getMessage());
        }
        assertEquals(PrintException.OUT_OF_PAPER, printer.prnStatus());
    }
}
