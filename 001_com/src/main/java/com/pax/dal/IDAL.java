/*
 * Hands out each device interface. getPed, getPedKeyIsolation, getPicc and getScanner take a type
 * enum that picks the instance. getSle4442 and getISle4442 both return ISle4442, and getPuk and
 * getIPuk both return IPuk.
 */
package com.pax.dal;

import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;

public interface IDAL {
    ICashDrawer getCashDrawer();

    IDalCommManager getCommManager();

    IKeyBoard getKeyBoard();

    IPed getPed(EPedType nPedType);

    IPedKeyIsolation getPedKeyIsolation(EPedType nPedType);

    IPedTrSys getPedTrSys();

    IPicc getPicc(EPiccType type);

    IPrinter getPrinter();

    IPuk getPuk();

    IScanCodec getScanCodec();

    IScanner getScanner(EScannerType scannerType);

    ISignPad getSignPad();

    ISle4442 getSle4442();

    ISys getSys();

    IWifiProbe getWifiProbe();

    IMag getMag();

    IIcc getIcc();

    ISle4442 getISle4442();

    ICardReaderHelper getCardReaderHelper();

    IPuk getIPuk();

    IDeviceInfo getDeviceInfo();

    IIDReader getIDReader();
}
