package com.pax.dal.impl;

import static org.junit.Assert.assertEquals;

import com.pax.dal.exceptions.EIccDevException;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.EPiccDevException;
import com.pax.dal.exceptions.EPrintDevException;
import com.pax.dal.exceptions.EPukDevException;
import com.pax.dal.exceptions.Esle4442DevException;

import org.junit.Test;

/** DevErrorMapper: one device code means a different error in each family. */
public class DevErrorMapperTest {

    @Test
    public void sameCodeMapsPerFamily() {
        assertEquals(EIccDevException.ICC_ERR_TIMEOUT, DevErrorMapper.toIccException(1));
        assertEquals(EPiccDevException.PICC_ERR_PARA, DevErrorMapper.toPiccException(1));
        assertEquals(EPrintDevException.PRINTER_ERR_BUSY, DevErrorMapper.toPrintException(1));
        assertEquals(EPedDevException.PED_ERR_EX_A_LEN, DevErrorMapper.toPedException(1));
        // both signs on the printer, negative codes on the PED
        assertEquals(EPrintDevException.PRINTER_ERR_PRINT_UNFINISHED, DevErrorMapper.toPrintException(-16));
        assertEquals(EPedDevException.PED_ERR_NO_PIN_INPUT, DevErrorMapper.toPedException(-305));
        // several cards in the field: two codes, two constants
        assertEquals(EPiccDevException.PICC_ERR_CARD_TOO_MANY, DevErrorMapper.toPiccException(4));
        assertEquals(EPiccDevException.PICC_ERR_MUTI_CARD, DevErrorMapper.toPiccException(20));
    }

    @Test
    public void sharedBandAndUnknownCodes() {
        assertEquals(EPrintDevException.DEVICES_ERR_NO_PERMISSION, DevErrorMapper.toPrintException(101));
        // 101 is not mapped for SLE4442 and PUK, 98 not for PUK
        assertEquals(Esle4442DevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toSle4442Exception(101));
        assertEquals(Esle4442DevException.NO_SUPPORT_ERROR, DevErrorMapper.toSle4442Exception(100));
        assertEquals(EPukDevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toPukException(98));
        assertEquals(EPukDevException.DEVICES_ERR_CONNECT, DevErrorMapper.toPukException(99));
        // 0 and gaps in each family's range are unexpected
        assertEquals(EIccDevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toIccException(0));
        assertEquals(EPrintDevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toPrintException(-3));
        assertEquals(EPiccDevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toPiccException(5));
        assertEquals(EPedDevException.DEVICES_ERR_UNEXPECTED, DevErrorMapper.toPedException(-335));
    }
}
