/*
 * Translates integer status codes from card reader, printer, PIN pad and key-verification drivers
 * into constants of a matching exception type per device. Each static method switches on one code
 * and returns a static constant of its exception type; none throws, so the caller decides whether
 * to throw the result. The same number means different things per device (-1 gives
 * ICC_ERR_NOT_CALL, PICC_ERR_NOT_CALL, SLE4442_NOT_OPEN or PUK_ERR_RET_PARAM), so a code must go
 * to the method for the driver that produced it. Codes 98 to 101 form a generic band shared by
 * most methods, and any unlisted code falls through to DEVICES_ERR_UNEXPECTED.
 */
package com.pax.dal.impl;

import com.pax.dal.exceptions.EAT24CxxDevException;
import com.pax.dal.exceptions.EAT88SC102DevException;
import com.pax.dal.exceptions.EAT88SC153DevException;
import com.pax.dal.exceptions.EAT88SC1608DevException;
import com.pax.dal.exceptions.EIccDevException;
import com.pax.dal.exceptions.EMagDevException;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.EPiccDevException;
import com.pax.dal.exceptions.EPrintDevException;
import com.pax.dal.exceptions.EPukDevException;
import com.pax.dal.exceptions.ESle4428DevException;
import com.pax.dal.exceptions.Esle4442DevException;

/**
 * Maps device specific error codes to exceptions
 */

class DevErrorMapper {

    /**
     * Lazily created by getInstance and read by nothing else; the mapping methods are static and
     * never touch it.
     */
    private static DevErrorMapper instance;

    /**
     * Private so that getInstance is the only way to obtain an object; the object carries no state
     * of its own.
     */
    private DevErrorMapper() {

    }

    /**
     * Synchronized so two threads making the first call at once cannot each build an instance;
     * every later call still takes the lock. The mapping methods are static, so callers can use
     * them without this instance.
     */
    public static synchronized DevErrorMapper getInstance() {
        if (instance == null) {
            instance = new DevErrorMapper();
        }
        return instance;
    }

    /**
     * Covers only the generic band of 98 to 101. No code maps to a success value, so 0, or any
     * driver-specific magnetic stripe code, comes back as DEVICES_ERR_UNEXPECTED.
     */
    public static EMagDevException toMagException(int errorCode) {
        switch (errorCode) {
            case 98: // Device invalid argument
                return EMagDevException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return EMagDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EMagDevException.DEVICES_ERR_NO_SUPPORT;
            case 101: // Device permission error
                return EMagDevException.DEVICES_ERR_NO_PERMISSION;
            default: // Unknown error code
                return EMagDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1 and 1 through 7 to ICC-specific constants, plus the generic band. Anything between
     * is unlisted, so for example 5 gives ICC_ERR_DATA_LEN while 8 or 0 gives
     * DEVICES_ERR_UNEXPECTED.
     */
    public static EIccDevException toIccException(int errorCode) {
        switch (errorCode) {
            case -1: // Init not called
                return EIccDevException.ICC_ERR_NOT_CALL;
            case 1: // Timeout
                return EIccDevException.ICC_ERR_TIMEOUT;
            case 2: // Card ejected
                return EIccDevException.ICC_ERR_PULLOUT_CARD;
            case 3: // Parity error
                return EIccDevException.ICC_ERR_PARITY;
            case 4: // Error channel
                return EIccDevException.ICC_ERR_CHANNEL;
            case 5: // Error data length
                return EIccDevException.ICC_ERR_DATA_LEN;
            case 6: // Unsupported protocol
                return EIccDevException.ICC_ERR_PROTOCOL;
            case 7: // Not power on
                return EIccDevException.ICC_ERR_NO_RESET;
            case 98: // Device invalid argument
                return EIccDevException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return EIccDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EIccDevException.DEVICES_ERR_NO_SUPPORT;
            case 101: // Device permission error
                return EIccDevException.DEVICES_ERR_NO_PERMISSION;
            default: // Unknown error code
                return EIccDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1, 1 to 4, 6 and 19 to 28, plus the generic band. Codes 5 and 7 to 18 are unlisted and
     * become DEVICES_ERR_UNEXPECTED. Two pairs of codes with similar meanings stay distinct: 6 and
     * 22 give PICC_ERR_PROTOCOL1 and PICC_ERR_PROTOCOL2, and 4 and 20 give PICC_ERR_CARD_TOO_MANY
     * and PICC_ERR_MUTI_CARD. A caller testing for one condition must check both constants.
     */
    public static EPiccDevException toPiccException(int errorCode) {
        switch (errorCode) {
            case -1: // Reset not called
                return EPiccDevException.PICC_ERR_NOT_CALL;
            case 1: // Invalid parameter
                return EPiccDevException.PICC_ERR_PARA;
            case 2: // Contactless module not yet open
                return EPiccDevException.PICC_ERR_NOT_OPEN;
            case 3: // Contactless device, no card
                return EPiccDevException.PICC_ERR_NOT_SEARCH_CARD;
            case 4: // Multiple cards in the field
                return EPiccDevException.PICC_ERR_CARD_TOO_MANY;
            case 6: // Protocol error
                return EPiccDevException.PICC_ERR_PROTOCOL1;
            case 19: // Card not activated
                return EPiccDevException.PICC_ERR_NO_ACTIVATION;
            case 20: // Multiple cards
                return EPiccDevException.PICC_ERR_MUTI_CARD;
            case 21: // Timeout
                return EPiccDevException.PICC_ERR_TIMEOUT;
            case 22: // Protocol error
                return EPiccDevException.PICC_ERR_PROTOCOL2;
            case 23: // Communication error;
                return EPiccDevException.PICC_ERR_IO;
            case 24: // M1 card bad authentication;
                return EPiccDevException.PICC_ERR_M1_VERIFY;
            case 25: // Verification error;
                return EPiccDevException.PICC_ERR_FAN_VERIFY;
            case 26: // M1 card invalid block number;
                return EPiccDevException.PICC_ERR_DATA_BLOCK;
            case 27: // M1 card no induction;
                return EPiccDevException.PICC_ERR_CARD_SENSE;
            case 28: // M1 Card read status;
                return EPiccDevException.PICC_ERR_CARD_STATUS;
            case 98: // Device invalid argument
                return EPiccDevException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return EPiccDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EPiccDevException.DEVICES_ERR_NO_SUPPORT;
            case 101: // Device permission error
                return EPiccDevException.DEVICES_ERR_NO_PERMISSION;
            default: // Unknown error code
                return EPiccDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Mixes positive printer states (1 to 4, 8, 9) with negative results (-2, -4, -16). Values
     * such as 5, 6, 7, -1 and -3 are unlisted and come back as DEVICES_ERR_UNEXPECTED.
     */
    public static EPrintDevException toPrintException(int errorCode) {
        switch (errorCode) {
            case 1: // Printer busy
                return EPrintDevException.PRINTER_ERR_BUSY;
            case 2: // Printer out of paper
                return EPrintDevException.PRINTER_ERR_OUT_OF_PAPER;
            case 3: // Data packet error
                return EPrintDevException.PRINTER_ERR_DATA_PACKET_ERROR;
            case 4: // Printer problems
                return EPrintDevException.PRINTER_ERR_PRINTER_PROBLEMS;
            case 8: // Printer overheating
                return EPrintDevException.PRINTER_ERR_PRINTER_OVER_HEATING;
            case 9: // Voltage is too low
                return EPrintDevException.PRINTER_ERR_VOLTAGE_TOO_LOW;
            case -2: // Print data too long
                return EPrintDevException.PRINTER_ERR_TOO_LONG;
            case -4: // Lack of font
                return EPrintDevException.PRINTER_ERR_LACK_OF_FONT;
            case -16: // Print unfinished
                return EPrintDevException.PRINTER_ERR_PRINT_UNFINISHED;
            case 98: // Device invalid argument
                return EPrintDevException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return EPrintDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EPrintDevException.DEVICES_ERR_NO_SUPPORT;
            case 101: // Device permission error
                return EPrintDevException.DEVICES_ERR_NO_PERMISSION;
            default: // Unknown error code
                return EPrintDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * The largest table, holding several code families in one switch. These are -301 to -349 for
     * PED_ERR_*, small positive and negative values for PED_ERR_EX_A_*, -401 to -412 for
     * TRSYS_RET_*, and the generic band. The order of case labels has no effect on the result,
     * because Java requires every label to be a distinct constant. A new code must not reuse an
     * existing label.
     */
    public static EPedDevException toPedException(int errorCode) {
        switch (errorCode) {
            // Runs without gaps from -301 to -334. Then only -339 and -343 to -349 follow, so -335
            // to -338 and -340 to -342 give DEVICES_ERR_UNEXPECTED.
            case -301:
                return EPedDevException.PED_ERR_NO_KEY;
            case -302:
                return EPedDevException.PED_ERR_KEYIDX;
            case -303:
                return EPedDevException.PED_ERR_DERIVE;
            case -304:
                return EPedDevException.PED_ERR_CHECK_KEY_FAIL;
            case -305:
                return EPedDevException.PED_ERR_NO_PIN_INPUT;
            case -306:
                return EPedDevException.PED_ERR_INPUT_CANCEL;
            case -307:
                return EPedDevException.PED_ERR_WAIT_INTERVAL;
            case -308:
                return EPedDevException.PED_ERR_CHECK_MODE;
            case -309:
                return EPedDevException.PED_ERR_NO_RIGHT_USE;
            case -310:
                return EPedDevException.PED_ERR_KEY_TYPE;
            case -311:
                return EPedDevException.PED_ERR_EXPLEN;
            case -312:
                return EPedDevException.PED_ERR_DSTKEY_IDX;
            case -313:
                return EPedDevException.PED_ERR_SRCKEY_IDX;
            case -314:
                return EPedDevException.PED_ERR_KEY_LEN;
            case -315:
                return EPedDevException.PED_ERR_INPUT_TIMEOUT;
            case -316:
                return EPedDevException.PED_ERR_NO_ICC;
            case -317:
                return EPedDevException.PED_ERR_ICC_NO_INIT;
            case -318:
                return EPedDevException.PED_ERR_GROUP_IDX;
            case -319:
                return EPedDevException.PED_ERR_PARAM_PTR_NULL;
            case -320:
                return EPedDevException.PED_ERR_LOCKED;
            case -321:
                return EPedDevException.PED_ERROR;
            case -322:
                return EPedDevException.PED_ERR_NOMORE_BUF;
            case -323:
                return EPedDevException.PED_ERR_NEED_ADMIN;
            case -324:
                return EPedDevException.PED_ERR_DUKPT_OVERFLOW;
            case -325:
                return EPedDevException.PED_ERR_KCV_CHECK_FAIL;
            case -326:
                return EPedDevException.PED_ERR_SRCKEY_TYPE;
            case -327:
                return EPedDevException.PED_ERR_UNSPT_CMD;
            case -328:
                return EPedDevException.PED_ERR_COMM;
            case -329:
                return EPedDevException.PED_ERR_NO_UAPUK;
            case -330:
                return EPedDevException.PED_ERR_ADMIN;
            case -331:
                return EPedDevException.PED_ERR_DOWNLOAD_INACTIVE;
            case -332:
                return EPedDevException.PED_ERR_KCV_ODD_CHECK_FAIL;
            case -333:
                return EPedDevException.PED_ERR_PED_DATA_RW_FAIL;
            case -334:
                return EPedDevException.PED_ERR_ICC_CMD;
            case -339:
                return EPedDevException.PED_ERR_INPUT_CLEAR;
            case -343:
                return EPedDevException.PED_ERR_NO_FREE_FLASH;
            case -344:
                return EPedDevException.PED_ERR_DUKPT_NEED_INC_KSN;
            case -345:
                return EPedDevException.PED_ERR_KCV_MODE;
            case -346:
                return EPedDevException.PED_ERR_DUKPT_NO_KCV;
            case -347:
                return EPedDevException.PED_ERR_PIN_BYPASS_BYFUNKEY;
            case -348:
                return EPedDevException.PED_ERR_MAC;
            case -349:
                return EPedDevException.PED_ERR_CRC;
            // From here the PED_ERR_EX_A_* family mixes negative and positive codes in no numeric
            // order. For example, -18 is listed, but -2 to -17 are not.
            case -18:
                return EPedDevException.PED_ERR_EX_A_CMD;
            // Shares its result with 82 below. Both -1 and 82 return PED_ERR_EX_A_DUKPT_FULL, so
            // the returned constant alone cannot tell which code the driver sent.
            case -1:
                return EPedDevException.PED_ERR_EX_A_DUKPT_FULL;
            case 1:
                return EPedDevException.PED_ERR_EX_A_LEN;
            case 2:
                return EPedDevException.PED_ERR_EX_A_INVALID_INDEX;
            case 3:
                return EPedDevException.PED_ERR_EX_A_INVALID_MODE;
            case 4:
                return EPedDevException.PED_ERR_EX_A_COORDONATE;
            case 5:
                return EPedDevException.PED_ERR_EX_A_INPUT_LEN;
            case 6:
                return EPedDevException.PED_ERR_EX_A_SUSPEND;
            case 7:
                return EPedDevException.PED_ERR_EX_A_TIMEOUT;
            case 9:
                return EPedDevException.PED_ERR_EX_A_NOT_CONSISTENT;
            case 11:
                return EPedDevException.PED_ERR_EX_A_NOT_EXIST;
            case 12:
                return EPedDevException.PED_ERR_EX_A_MEMERY;
            case 13:
                return EPedDevException.PED_ERR_EX_A_ODD_CHECK;
            case 14:
                return EPedDevException.PED_ERR_EX_A_TMK;
            case 15:
                return EPedDevException.PED_ERR_EX_A_MAC2;
            case 26:
                return EPedDevException.PED_ERR_EX_A_TIME_INTERVAL;
            case 80:
                return EPedDevException.PED_ERR_EX_A_KEY;
            case 82:
                return EPedDevException.PED_ERR_EX_A_DUKPT_FULL;
            case 83:
                return EPedDevException.PED_ERR_EX_A_APP_NO;
            case 87:
                return EPedDevException.PED_ERR_EX_A_BDK_LEN;
            case 88:
                return EPedDevException.PED_ERR_EX_A_KSN_LEN;
            // Case 89 has no statement of its own and falls into the return under 86. Both codes
            // therefore give PED_ERR_EX_A_KEY_CHECK, and putting a statement between them would
            // split them.
            case 89:
            case 86:
                return EPedDevException.PED_ERR_EX_A_KEY_CHECK;
            case 95:
                return EPedDevException.PED_ERR_EX_A_NOEXIST;
            // The negative half of the EX_A family: -44 to -47, -49, -50 and -58. The gaps, such
            // as -48 and -51 to -57, fall to DEVICES_ERR_UNEXPECTED.
            case -44:
                return EPedDevException.PED_ERR_EX_A_CLEAR_CANCEL;
            case -45:
                return EPedDevException.PED_ERR_EX_A_MAC_CIPHER_FLAG;
            case -46:
                return EPedDevException.PED_ERR_EX_A_WKEY_LEN;
            case -47:
                return EPedDevException.PED_ERR_EX_A_TXK;
            case -49:
                return EPedDevException.PED_ERR_EX_A_UNLOCK;
            case -50:
                return EPedDevException.PED_ERR_EX_A_LOCK;
            case -58:
                return EPedDevException.PED_ERR_EX_A_CANCEL;
            // TRSYS_RET_* codes run without gaps from -401 to -412. For example, -404 gives
            // TRSYS_RET_TAMPERED, and -413 gives DEVICES_ERR_UNEXPECTED.
            case -401:
                return EPedDevException.TRSYS_RET_PARAM_INVALID;
            case -402:
                return EPedDevException.TRSYS_RET_KEY_PRESENT;
            case -403:
                return EPedDevException.TRSYS_RET_ERROR;
            case -404:
                return EPedDevException.TRSYS_RET_TAMPERED;
            case -405:
                return EPedDevException.TRSYS_RET_NO_RSA_KEY;
            case -406:
                return EPedDevException.TRSYS_RET_NO_RSA_CERT;
            case -407:
                return EPedDevException.TRSYS_RET_RSA_PADDING_ERROR;
            case -408:
                return EPedDevException.TRSYS_RET_VERIFY_KEY_FAIL;
            case -409:
                return EPedDevException.TRSYS_RET_CERT_FORMAT_ERR;
            case -410:
                return EPedDevException.TRSYS_RET_KCV_MODE_ERR;
            case -411:
                return EPedDevException.TRSYS_RET_KCV_CHECK_FAIL;
            case -412:
                return EPedDevException.TRSYS_RET_BUF_TOO_SMALL;
            // These generic codes sit in the same switch as the positive EX_A codes 80 to 95. They
            // stay separate only because none of those labels is 98 to 101.
            case 98: // Device invalid argument
                return EPedDevException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return EPedDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EPedDevException.DEVICES_ERR_NO_SUPPORT;
            case 101: // Device permission error
                return EPedDevException.DEVICES_ERR_NO_PERMISSION;
            default: // Unknown error code
                return EPedDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1 to -5 and -10 to -14, so -6 to -9 give DEVICES_ERR_UNEXPECTED. The generic band
     * stops at 100 and its constants are named ERR_INVALID_ARGUMENT, CONN_ERROR and
     * NO_SUPPORT_ERROR. Code 101, a permission error for other devices, lands in the default here.
     */
    public static Esle4442DevException toSle4442Exception(int errorCode) {
        switch (errorCode) {
            case -1: // not open
                return Esle4442DevException.SLE4442_NOT_OPEN;
            case -2: // slot error
                return Esle4442DevException.SLE4442_SLOT_ERR;
            case -3: // no card
                return Esle4442DevException.SLE4442_CARD_NOEXIST;
            case -4: // didn't reset
                return Esle4442DevException.SLE4442_CARD_NOT_RESET;
            case -5: // size exceed
                return Esle4442DevException.SLE4442_SIZE_EXCEED;
            case -10: // atr mistake, failure to reset
                return Esle4442DevException.SLE4442_ATR_ERR;
            case -11: // security card mistake
                return Esle4442DevException.SLE4442_VER_SC_ERR;
            case -12: // reading or writing card mistake
                return Esle4442DevException.SLE4442_RdWr_ERR;
            case -13: // card has already been locked.
                return Esle4442DevException.SLE4442_CARD_LOCK;
            case -14: // security card update mistake
                return Esle4442DevException.SLE4442_UP_SC_ERR;
            case 98: // Device invalid argument
                return Esle4442DevException.ERR_INVALID_ARGUMENT;
            case 99: // Device connect error
                return Esle4442DevException.CONN_ERROR;
            case 100: // Device not support
                return Esle4442DevException.NO_SUPPORT_ERROR;
            // Catches 101 along with every unlisted code, including 0.
            default:
                return Esle4442DevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1 to -11 without gaps, but from the generic band only 99 and 100. Codes 98 and 101 are
     * not listed here, so both give DEVICES_ERR_UNEXPECTED rather than an argument or permission
     * constant.
     */
    public static EPukDevException toPukException(int errorCode) {
        switch (errorCode) {
            case -1: // invalid parameter
                return EPukDevException.PUK_ERR_RET_PARAM;
            case -2: // check digital Sign null
                return EPukDevException.PUK_ERR_RET_NULL;
            case -3: // check digital Sign error
                return EPukDevException.PUK_ERR_RET_SIG;
            case -4: // flash write error
                return EPukDevException.PUK_ERR_RET_WRITE;
            case -5: // key level error
                return EPukDevException.PUK_ERR_RET_LEVEL;
            case -6: // no support
                return EPukDevException.PUK_ERR_RET_NO_SUPPORT;
            case -7: // Sig has expired
                return EPukDevException.PUK_ERR_RET_SIG_EXPIRATION;
            case -8: // PUK1 has expired
                return EPukDevException.PUK_ERR_RET_PUK1_EXPIRATION;
            case -9: // PUK2 has expired
                return EPukDevException.PUK_ERR_RET_PUK2_EXPIRATION;
            case -10: // PUK3 has expired
                return EPukDevException.PUK_ERR_RET_PUK3_EXPIRATION;
            case -11: // Sign type is invalid
                return EPukDevException.PUK_ERR_RET_SIG_TYPE;
            case 99: // Device connect error
                return EPukDevException.DEVICES_ERR_CONNECT;
            case 100: // Device not support
                return EPukDevException.DEVICES_ERR_NO_SUPPORT;
            default: // Unknown error code
                return EPukDevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps 1 to 5 and 7 to 12, so 6 falls to the default. Here the generic not-supported constant
     * is NOT_SUPPORT_ERROR, and there is no case for 101.
     */
    public static EAT24CxxDevException toAt24CxxException(int errorCode) {
        switch (errorCode) {
            case 1: // no card
                return EAT24CxxDevException.AT24Cxx_NO_CARD_ERROR;
            case 2: // device occupied
                return EAT24CxxDevException.AT24Cxx_DEVICE_OCCUPY;
            case 3: // reset error
                return EAT24CxxDevException.AT24Cxx_RESET_ERROR;
            case 4: // parameter error (length)
                return EAT24CxxDevException.AT24Cxx_PARA_NUM_ERR;
            case 5: // parameter error (address)
                return EAT24CxxDevException.AT24Cxx_PARA_ADDR_ERR;
            case 7: // device closed
                return EAT24CxxDevException.AT24Cxx_DEVICE_CLOSE;
            case 8: // device is invalid
                return EAT24CxxDevException.AT24Cxx_DEVICE_NOVALID;
            case 9: // communication error
                return EAT24CxxDevException.AT24Cxx_TWI_WB_ERR;
            case 10: // IC card type invalid
                return EAT24CxxDevException.AT24Cxx_CTYPE_ERR;
            case 11: // device address invalid
                return EAT24CxxDevException.AT24Cxx_DEVADDR_ERR;
            case 12: // write chip timeout
                return EAT24CxxDevException.AT24Cxx_CHIP_WTIMEOUT;
            case 98: // invalid argument
                return EAT24CxxDevException.ERR_INVALID_ARGUMENT;
            case 99: // connection error
                return EAT24CxxDevException.CONN_ERROR;
            case 100: // not supported
                return EAT24CxxDevException.NOT_SUPPORT_ERROR;
            // Also reached for 0 and 6, since neither has a case above.
            default:
                return EAT24CxxDevException.DEVICES_ERR_UNEXPECTED;

        }
    }

    /**
     * Maps -1 to -9 without gaps, plus 98 to 100. Code -10, 101 or any positive code outside that
     * band gives DEVICES_ERR_UNEXPECTED.
     */
    public static EAT88SC102DevException toAt88sc102Exception(int errorCode) {
        switch (errorCode) {
            case -1: // card no exist
                return EAT88SC102DevException.AT88SC102_CARD_NOEXIST;
            case -2: // no power
                return EAT88SC102DevException.AT88SC102_NO_POWER;
            case -3: // address error
                return EAT88SC102DevException.AT88SC102_ADDR_ERR;
            case -4: // programming error
                return EAT88SC102DevException.AT88SC102_PGM_ERR;
            case -5: // length error
                return EAT88SC102DevException.AT88SC102_LEN_ERR;
            case -6: // security code verification mistake
                return EAT88SC102DevException.AT88SC102_SCV_ERR;
            case -7: // zone 1 verification mistake
                return EAT88SC102DevException.AT88SC102_EZ1V_ERR;
            case -8: // zone 2 verification mistake
                return EAT88SC102DevException.AT88SC102_EZ2V_ERR;
            case -9: // not allowed
                return EAT88SC102DevException.AT88SC102_NO_ALLOW;
            case 98: // device invalid argument
                return EAT88SC102DevException.ERR_INVALID_ARGUMENT;
            case 99: // device connect error
                return EAT88SC102DevException.CONN_ERROR;
            case 100: // device not support
                return EAT88SC102DevException.NO_SUPPORT_ERROR;
            default:
                return EAT88SC102DevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1 to -11 plus 98 to 100. It parallels the AT88SC1608 table below but has the extra
     * zone-number code -11. The same -11 passed to toAt88sc1608Exception gives
     * DEVICES_ERR_UNEXPECTED instead.
     */
    public static EAT88SC153DevException toAt88sc153Exception(int errorCode) {
        switch (errorCode) {
            case -1: // error writing address, change card
                return EAT88SC153DevException.AT88SC153_WR_NACK;
            case -2: // reset error
                return EAT88SC153DevException.AT88SC153_RESET_ERROR;
            case -3: // no card
                return EAT88SC153DevException.AT88SC153_CARD_NOEXIST;
            case -4: // channel error
                return EAT88SC153DevException.AT88SC153_CHANNEL_EEROR;
            case -5: // address out bound
                return EAT88SC153DevException.AT88SC153_ADDR_ROLL_ERR;
            case -6: // index error
                return EAT88SC153DevException.AT88SC153_SC_INDEX_ERR;
            case -7: // poll answer error
                return EAT88SC153DevException.AT88SC153_POLL_ANSWER_ERR;
            case -8: // card didn't activate
                return EAT88SC153DevException.AT88SC153_CARD_NOACTIVED;
            case -9: // check security card mistake
                return EAT88SC153DevException.AT88SC153_VER_SC_ERR;
            case -10: // check authentication mistake
                return EAT88SC153DevException.AT88SC153_ANTHEN_ERR;
            case -11: // zone number error
                return EAT88SC153DevException.AT88SC153_ZONE_NUM_ERR;
            case 98: // device invalid argument
                return EAT88SC153DevException.ERR_INVALID_ARGUMENT;
            case 99: // device connect error
                return EAT88SC153DevException.CONN_ERROR;
            case 100: // device not support
                return EAT88SC153DevException.NOT_SUPPORT_ERROR;
            default:
                return EAT88SC153DevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Uses positive codes 1 to 8 and 10, so 9 falls to the default, as do 0 and 101. From the
     * generic band, only 98 to 100 get their own constants.
     */
    public static ESle4428DevException toSle4428Exception(int errorCode) {
        switch (errorCode) {
            case 1: // card type error
                return ESle4428DevException.SLE4428_CARD_TYPE_ERR;
            case 2: // card locked
                return ESle4428DevException.SLE4428_CARD_LOCKED_ERR;
            case 3: // set voltage error
                return ESle4428DevException.SLE4428_VCC_ERR;
            case 4: // card out error
                return ESle4428DevException.SLE4428_CARD_OUT_ERR;
            case 5: // send password error
                return ESle4428DevException.SLE4428_PSC_ERR;
            case 6: // read and write data error
                return ESle4428DevException.SLE4428_RDWR_ERR;
            case 7: // address of read and write data error
                return ESle4428DevException.SLE4428_ADDR_RDWR_ERR;
            case 8: // length of read and write data error
                return ESle4428DevException.SLE4428_LEN_RDWR_ERR;
            case 10: // slot error;
                return ESle4428DevException.SLE4428_SLOT_ERR;
            case 98: // device invalid argument
                return ESle4428DevException.ERR_INVALID_ARGUMENT;
            case 99: // device connect error
                return ESle4428DevException.CONN_ERROR;
            case 100: // device not support
                return ESle4428DevException.NO_SUPPORT_ERROR;
            default:
                return ESle4428DevException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * Maps -1 to -10 plus 98 to 100. Code -11, which means a zone number error for AT88SC153, is
     * unlisted here and gives DEVICES_ERR_UNEXPECTED.
     */
    public static EAT88SC1608DevException toAt88sc1608Exception(int errorCode) {
        switch (errorCode) {
            case -1: // error writing address, change card
                return EAT88SC1608DevException.AT88SC1608_WR_NACK;
            case -2: // reset error
                return EAT88SC1608DevException.AT88SC1608_RESET_ERR;
            case -3: // no card
                // The constant returned for this code is spelled AT8SC1608_CARD_NOEXIST, unlike
                // the AT88SC1608_ prefix on its neighbours. Callers comparing against it must use
                // that exact name.
                return EAT88SC1608DevException.AT8SC1608_CARD_NOEXIST;
            case -4: // channel error
                return EAT88SC1608DevException.AT88SC1608_CHANNEL_ERR;
            case -5: // address out bound
                return EAT88SC1608DevException.AT88SC1608_ADDR_ROLL_ERR;
            case -6: // index error
                return EAT88SC1608DevException.AT88SC1608_SC_INDEX_ERR;
            case -7: // poll answer error
                return EAT88SC1608DevException.AT88SC1608_POLL_ANSWER_ERR;
            case -8: // card didn't activate
                return EAT88SC1608DevException.AT88SC1608_CARD_NOACTIVED;
            case -9: // check security card mistake
                return EAT88SC1608DevException.AT88SC1608_VER_SC_ERR;
            case -10: // check authentication mistake
                return EAT88SC1608DevException.AT88SC1608_AUTHEN_ERR;
            case 98: // device invalid argument
                return EAT88SC1608DevException.ERR_INVALID_ARGUMENT;
            case 99: // device connect error
                return EAT88SC1608DevException.CONN_ERROR;
            case 100: // device not support
                return EAT88SC1608DevException.NO_SUPPORT_ERROR;
            default:
                return EAT88SC1608DevException.DEVICES_ERR_UNEXPECTED;
        }
    }
}
