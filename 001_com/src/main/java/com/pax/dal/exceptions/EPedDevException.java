/*
 * Maps each PED error code to a message; PedDevException copies both and builds its text as code,
 * colon, message, for example "-301: Key does not exist". The constants fall into bands: the
 * device's own codes from -301 down, key slot allocation codes -360 to -362, codes from an
 * external PED, TRSYS codes -401 to -412, and the shared device band with 999 and 102. Every code
 * is distinct within this enum, so a code picks at most one constant.
 */
package com.pax.dal.exceptions;

/**
 * Errors of the PIN entry device (PED), each with its code and message.
 * Codes 98 to 101 are the shared device band; DEVICES_ERR_UNEXPECTED (999) stands for any code
 * without its own constant.
 */
public enum EPedDevException {
    /**
     * The device's own codes start at -301 and run one apart through -334, in the same order as
     * the constants.
     */
    PED_ERR_NO_KEY(-301, "Key does not exist"),
    PED_ERR_KEYIDX(-302, "Key index error"),
    PED_ERR_DERIVE(-303, "Key derivation error"),
    PED_ERR_CHECK_KEY_FAIL(-304, "Key check failed"),
    PED_ERR_NO_PIN_INPUT(-305, "No PIN entered"),
    PED_ERR_INPUT_CANCEL(-306, "Input cancelled"),
    PED_ERR_WAIT_INTERVAL(-307, "Call interval too short"),
    PED_ERR_CHECK_MODE(-308, "Check mode error"),
    PED_ERR_NO_RIGHT_USE(-309, "No right to use the key"),
    PED_ERR_KEY_TYPE(-310, "Key type error"),
    PED_ERR_EXPLEN(-311, "Expected PIN length error"),
    PED_ERR_DSTKEY_IDX(-312, "Destination key index error"),
    PED_ERR_SRCKEY_IDX(-313, "Source key index error"),
    PED_ERR_KEY_LEN(-314, "Key length error"),
    PED_ERR_INPUT_TIMEOUT(-315, "Input timeout"),
    PED_ERR_NO_ICC(-316, "No card in the slot"),
    PED_ERR_ICC_NO_INIT(-317, "Card not initialized"),
    PED_ERR_GROUP_IDX(-318, "DUKPT group index error"),
    PED_ERR_PARAM_PTR_NULL(-319, "Parameter is null"),
    PED_ERR_LOCKED(-320, "PED is locked"),
    PED_ERROR(-321, "PED general error"),
    PED_ERR_NOMORE_BUF(-322, "No free buffer"),
    PED_ERR_NEED_ADMIN(-323, "Administrator rights needed"),
    PED_ERR_DUKPT_OVERFLOW(-324, "DUKPT counter overflow"),
    PED_ERR_KCV_CHECK_FAIL(-325, "KCV check failed"),
    PED_ERR_SRCKEY_TYPE(-326, "Source key type error"),
    PED_ERR_UNSPT_CMD(-327, "Command not supported"),
    PED_ERR_COMM(-328, "Communication error"),
    PED_ERR_NO_UAPUK(-329, "No user application public key"),
    PED_ERR_ADMIN(-330, "Administrator key error"),
    PED_ERR_DOWNLOAD_INACTIVE(-331, "Key download not active"),
    PED_ERR_KCV_ODD_CHECK_FAIL(-332, "KCV odd parity check failed"),
    PED_ERR_PED_DATA_RW_FAIL(-333, "PED data read or write failed"),
    PED_ERR_ICC_CMD(-334, "Card command error"),
    /**
     * From here the band has gaps: -335 to -338 and -340 to -342 have no constant, and after -349
     * it resumes at -360.
     */
    PED_ERR_INPUT_CLEAR(-339, "Input cleared"),
    PED_ERR_NO_FREE_FLASH(-343, "No free flash space"),
    PED_ERR_DUKPT_NEED_INC_KSN(-344, "DUKPT KSN must be increased"),
    PED_ERR_KCV_MODE(-345, "KCV mode error"),
    PED_ERR_DUKPT_NO_KCV(-346, "DUKPT key has no KCV"),
    PED_ERR_PIN_BYPASS_BYFUNKEY(-347, "PIN bypassed by function key"),
    PED_ERR_MAC(-348, "MAC error"),
    PED_ERR_CRC(-349, "CRC error"),
    /**
     * -360 to -362 cover the allocation steps, lock, reserve and bind, in that order of code.
     */
    PED_ERR_ALLOCATE_GET_SLOTALLOCATOR_LOCK(-360, "Slot allocator lock not obtained"),
    PED_ERR_ALLOCATE_PREALLOCATE(-361, "No key slot could be reserved"),
    PED_ERR_ALLOCATE_SETALLOCATED(-362, "Key slot could not be bound"),
    /**
     * The external PED codes mix signs and are not in code order: -18 and -1 come first, then
     * positives from 1 to 95 with gaps, then negatives from -44 to -62. Each message starts with
     * "External PED:", which sets them apart from the device's own errors in the text.
     */
    PED_ERR_EX_A_CMD(-18, "External PED: command error"),
    /**
     * Small codes such as -1 and 1 to 7 also occur in EPiccDevException and EIccDevException with
     * other meanings, so a bare code must be read against the enum it came from.
     */
    PED_ERR_EX_A_DUKPT_FULL(-1, "External PED: DUKPT counter exhausted"),
    PED_ERR_EX_A_LEN(1, "External PED: length error"),
    PED_ERR_EX_A_INVALID_INDEX(2, "External PED: invalid index"),
    PED_ERR_EX_A_INVALID_MODE(3, "External PED: invalid mode"),
    PED_ERR_EX_A_COORDONATE(4, "External PED: coordinate error"),
    PED_ERR_EX_A_INPUT_LEN(5, "External PED: input length error"),
    PED_ERR_EX_A_SUSPEND(6, "External PED: suspended"),
    PED_ERR_EX_A_TIMEOUT(7, "External PED: timeout"),
    PED_ERR_EX_A_NOT_CONSISTENT(9, "External PED: data not consistent"),
    PED_ERR_EX_A_NOT_EXIST(11, "External PED: does not exist"),
    PED_ERR_EX_A_MEMERY(12, "External PED: memory error"),
    PED_ERR_EX_A_ODD_CHECK(13, "External PED: odd parity check failed"),
    PED_ERR_EX_A_TMK(14, "External PED: TMK error"),
    PED_ERR_EX_A_MAC2(15, "External PED: MAC error"),
    PED_ERR_EX_A_TIME_INTERVAL(26, "External PED: call interval too short"),
    PED_ERR_EX_A_KEY(80, "External PED: key error"),
    PED_ERR_EX_A_APP_NO(83, "External PED: application number error"),
    PED_ERR_EX_A_KEY_CHECK(86, "External PED: key check failed"),
    PED_ERR_EX_A_BDK_LEN(87, "External PED: BDK length error"),
    PED_ERR_EX_A_KSN_LEN(88, "External PED: KSN length error"),
    PED_ERR_EX_A_NOEXIST(95, "External PED: key does not exist"),
    /**
     * This run of negatives, -44 to -62, skips -48, -51 to -57 and -59.
     */
    PED_ERR_EX_A_CLEAR_CANCEL(-44, "External PED: cleared or cancelled"),
    PED_ERR_EX_A_MAC_CIPHER_FLAG(-45, "External PED: MAC or cipher flag error"),
    PED_ERR_EX_A_WKEY_LEN(-46, "External PED: working key length error"),
    PED_ERR_EX_A_TXK(-47, "External PED: transfer key error"),
    PED_ERR_EX_A_UNLOCK(-49, "External PED: unlock failed"),
    PED_ERR_EX_A_LOCK(-50, "External PED: locked"),
    PED_ERR_EX_A_CANCEL(-58, "External PED: cancelled"),
    PED_ERR_EX_A_COMM(-60, "External PED: bad reply frame"),
    PED_ERR_EX_A_LRC(-61, "External PED: LRC check failed"),
    PED_ERR_EX_A_NOT_SUPPORT(-62, "External PED: not supported"),
    /**
     * TRSYS codes run from -401 to -412 with no gaps, one per constant.
     */
    TRSYS_RET_PARAM_INVALID(-401, "Parameter invalid"),
    TRSYS_RET_KEY_PRESENT(-402, "Key already present"),
    TRSYS_RET_ERROR(-403, "General error"),
    TRSYS_RET_TAMPERED(-404, "Device tampered"),
    TRSYS_RET_NO_RSA_KEY(-405, "No RSA key"),
    TRSYS_RET_NO_RSA_CERT(-406, "No RSA certificate"),
    TRSYS_RET_RSA_PADDING_ERROR(-407, "RSA padding error"),
    TRSYS_RET_VERIFY_KEY_FAIL(-408, "Key verification failed"),
    TRSYS_RET_CERT_FORMAT_ERR(-409, "Certificate format error"),
    TRSYS_RET_KCV_MODE_ERR(-410, "KCV mode error"),
    TRSYS_RET_KCV_CHECK_FAIL(-411, "KCV check failed"),
    TRSYS_RET_BUF_TOO_SMALL(-412, "Buffer too small"),
    /**
     * 98 to 101 match the shared device band of the other device enums, with the same messages.
     */
    DEVICES_ERR_INVALID_ARGUMENT(98, "Device invalid argument"),
    DEVICES_ERR_CONNECT(99, "Device connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "Device not support"),
    DEVICES_ERR_NO_PERMISSION(101, "Device permission error"),
    DEVICES_ERR_UNEXPECTED(999, "Unexpected error"),
    /**
     * ERROR_DISABLED (102) is declared after 999, so declaration order and ordinal() do not follow
     * code order; look constants up by getErrCode.
     */
    ERROR_DISABLED(102, "Module is disabled");

    /**
     * Both fields are final and set once per constant in the constructor, so a constant's code and
     * message never change at run time.
     */
    private final int errCode;
    private final String errMsg;

    EPedDevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
