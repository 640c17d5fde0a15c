/*
 * Serves as the single entry point that hands out every device accessor: each getter fetches that
 * device's own shared instance and, for most devices, binds it to the context last passed to
 * getInstance. The PED and PED key isolation getters first read the PED mode through ServiceUtils.
 * When that mode doesn't allow the request, they broadcast a message intent and return null.
 * Several other getters also return null for a type they don't handle, so callers must check the
 * result.
 */
package com.pax.dal.impl;

import android.content.Context;
import android.content.Intent;

import com.pax.dal.ICardReaderHelper;
import com.pax.dal.ICashDrawer;
import com.pax.dal.IDAL;
import com.pax.dal.IDalCommManager;
import com.pax.dal.IDeviceInfo;
import com.pax.dal.IIDReader;
import com.pax.dal.IIcc;
import com.pax.dal.IKeyBoard;
import com.pax.dal.IMag;
import com.pax.dal.IPed;
import com.pax.dal.IPedTrSys;
import com.pax.dal.IPicc;
import com.pax.dal.IPrinter;
import com.pax.dal.IPuk;
import com.pax.dal.IScanCodec;
import com.pax.dal.IScanner;
import com.pax.dal.ISignPad;
import com.pax.dal.ISle4442;
import com.pax.dal.ISys;
import com.pax.dal.IWifiProbe;
import com.pax.dal.comm.impl.DalCommManager;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.impl.pedkeyisolation.NepPedSlotAllocatorManager;
import com.pax.dal.impl.utils.AppLog;
import com.pax.dal.impl.utils.ServiceUtils;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;

public class Dal implements IDAL {

    //dal version
    public static String DAL_VERSION = "V2.04.00_20180329";

    /**
     * Overwritten on every getInstance call, so every getter passes on whichever context was
     * supplied last.
     */
    private Context context;

    private static Dal instance = null;

    private Dal() {
        // Runs once per process, when the singleton is first made, so the version is logged only
        // once.
        AppLog.dale("TAG", "DAL VERSION:" + DAL_VERSION);
    }

    // singleton
    public static synchronized Dal getInstance(Context context) {
        if (instance == null) {
            instance = new Dal();
        }
        // Sits outside the null check, so each caller's context replaces the previous one even
        // when the instance already exists.
        instance.context = context;
        return instance;
    }

    public IMag getMag() {
        MagImpl mag = MagImpl.getInstance();
        // Setter-based devices get the context each time they are handed out, matching the refresh
        // done in getInstance.
        mag.setContext(this.context);
        return mag;
    }


    public IIcc getIcc() {
        return IccImpl.getInstance(this.context);
    }


    @Deprecated
    public ISle4442 getISle4442() {
        // The context goes to CardSle4442Impl because Sle4442Impl holds none and forwards every
        // card operation to it; the deprecated getSle4442 below does the same.
        CardSle4442Impl.getInstance().setContext(this.context);
        return Sle4442Impl.getInstance();
    }

    @Deprecated
    @Override
    public ISle4442 getSle4442() {
        CardSle4442Impl.getInstance().setContext(this.context);
        return Sle4442Impl.getInstance();
    }

    @Override
    public IPrinter getPrinter() {
        PrinterImpl printer = PrinterImpl.getInstance();
        printer.setContext(this.context);
        return printer;
    }

    @Override
    public IPed getPed(EPedType nPedType) {
        // Stays null when the mode refuses the PED or the type is neither INTERNAL nor
        // EXTERNAL_TYPEA.
        IPed ped = null;
        int pedMode = ServiceUtils.getPedMode(context);
        // PED modes 1 and 3 allow the terminal's own PED
        if(pedMode == 1
                ||pedMode == 3) {
            if (nPedType == EPedType.INTERNAL) {
                ped = PedImpl.getInstance(context);
            } else if( nPedType == EPedType.EXTERNAL_TYPEA){
                ped = ExternalPedProvider.getInstance(context);
            }
        }else{
            // Receivers of the IPP_MESSAGE_SHOW action get the text in the IPP_MSG extra; the
            // method still returns null.
            context.sendBroadcast(new Intent("IPP_MESSAGE_SHOW").putExtra("IPP_MSG", "Please check the PED mode!"));
        }
        return ped;
    }

    @Override
    public ISys getSys() {
        return SysImpl.getInstance(context);
    }

    @Override
    public IKeyBoard getKeyBoard() {
        return KeyBoardImpl.getInstance();
    }

    @Override
    public IDalCommManager getCommManager() {
        return DalCommManager.getInstance(context);
    }

    @Override
    public IScanner getScanner(EScannerType scannerType) {
        // Every type other than EXTERNAL goes to ScannerDevice, which is handed the type itself.
        if (scannerType == EScannerType.EXTERNAL) {
            return ExternalScannerImpl.getInstance(context);
        } else {
            return ScannerDevice.getInstance(context, scannerType);
        }
    }

    @Override
    public IPicc getPicc(EPiccType type) {
        if (type == EPiccType.INTERNAL) {
            PiccDevice picc = PiccDevice.getInstance();
            picc.setContext(context);
            return picc;
        } else if (type == EPiccType.EXTERNAL) {
            return ExternalPiccImpl.getInstance(context);
        } else {
            // Any type other than INTERNAL or EXTERNAL yields no reader.
            return null;
        }
    }

    @Override
    public ISignPad getSignPad() {
        return SignPadImpl.getInstance(context);
    }

    public ICardReaderHelper getCardReaderHelper() {
        return CardReaderHelperImpl.getInstance(context);
    }

    @Deprecated
    public IPuk getIPuk() {
        return PukDevice.getInstance();
    }

    @Override
    public IPuk getPuk() {
        return PukDevice.getInstance();
    }

    @Override
    public IPedTrSys getPedTrSys() {
        PedTrSysImpl pedTrSys = PedTrSysImpl.getInstance();
        pedTrSys.setContext(context);
        return pedTrSys;
    }

    public IDeviceInfo getDeviceInfo() {
        return DeviceInfoImpl.getInstance();
    }

    public IIDReader getIDReader() {
        return IDReaderImpl.getInstance(context);
    }

    @Override
    public IPedKeyIsolation getPedKeyIsolation(EPedType nPedType) {
        // Stays null unless the PED mode allows key isolation.
        IPedKeyIsolation pedKeyIsolation = null;
        int pedMode = ServiceUtils.getPedMode(context);
        // PED modes 2 and 3 allow key isolation
        if(pedMode == 2
                ||pedMode == 3) {
            NepPedSlotAllocatorManager allocatorManager = NepPedSlotAllocatorManager.getInstance(context);
            // The slot allocator is fetched for the same context and handed in, so the isolation
            // object works with that shared manager.
            pedKeyIsolation = PedKeyIsolationImpl.getInstance(context, nPedType, allocatorManager);
        }else{
            context.sendBroadcast(new Intent("IPP_MESSAGE_SHOW").putExtra("IPP_MSG", "Please check the PED mode!"));
        }
        return pedKeyIsolation;
    }

    @Override
    public ICashDrawer getCashDrawer() {
        return CashDrawerImpl.getInstance();
    }

    @Override
    public IScanCodec getScanCodec() {
        return ScanCodecDevice.getInstance();
    }

    @Override
    public IWifiProbe getWifiProbe() {
        return WifiProbeImpl.getInstance(context);
    }

}
