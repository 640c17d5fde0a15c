/*
 * Polls the magnetic stripe, ICC, internal PICC and external PICC readers picked by a bit mask
 * until one reports a card, the timeout passes, or another thread stops the poll. polling opens
 * the requested readers, loops over them, and returns a PollingResult that names the reader that
 * fired or reports TIMEOUT, PAUSE or CANCEL. stopPolling and setIsPause run on other threads and
 * reach the loop through two volatile flags. A lock lets only one poll run at a time. Before
 * returning, polling passes a mask to closeReaders so that a detected ICC or PICC card keeps its
 * reader open while the other readers are closed.
 */
package com.pax.dal.impl;

import android.content.Context;
import android.os.SystemClock;

import com.pax.api.BaseSystemException;
import com.pax.api.BaseSystemManager;
import com.pax.api.IccException;
import com.pax.api.IccManager;
import com.pax.dal.ICardReaderHelper;
import com.pax.dal.IIcc;
import com.pax.dal.IMag;
import com.pax.dal.IPicc;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.impl.utils.AppLog;

class CardReaderHelperImpl implements ICardReaderHelper {
    /**
     * Single shared instance, so the reader fields and flags below are shared by every caller of
     * getInstance.
     */
    private static CardReaderHelperImpl instance;
    private static String TAG = CardReaderHelperImpl.class.getSimpleName();
    /**
     * Monitor that polling holds for the whole poll, so concurrent polling calls run one after
     * another. stopPolling and setIsPause do not take it, which is how they reach a poll already
     * in progress.
     */
    private static Object lock ;
    /**
     * Written by stopPolling on another thread and read on each pass of the polling loop; volatile
     * makes the write visible to the loop without the lock.
     */
    private volatile boolean stopRequested = false;
    /**
     * Read only after the loop has been stopped, to choose PAUSE instead of CANCEL.
     */
    private volatile boolean pauseRequested = false;
    private Context context;
    /**
     * Readers are kept in fields so closeReaders can reach them after polling; the two PICC
     * readers are fetched once and then reused by later polls.
     */
    private IMag magReader;
    private IIcc iccReader;
    private IPicc internalPicc;
    private IPicc externalPicc;

    private CardReaderHelperImpl() {
        this.lock = new Object();
    }

    /**
     * Each call replaces the stored context with the latest argument; polling uses it to fetch
     * readers from Dal.
     */
    public static synchronized CardReaderHelperImpl getInstance(Context context) {
        if (instance == null) {
            instance = new CardReaderHelperImpl();
        }
        instance.context = context;
        return instance;
    }

    @Override
    public PollingResult polling(EReaderType readerType, int timeout) throws MagDevException, PiccDevException, IccDevException {
        synchronized (lock) {
            // Both flags are cleared on entry, so a stop or pause set before this poll took the
            // lock is discarded and has no effect on this poll.
            stopRequested = false;
            pauseRequested = false;
            // The ICC reader is fetched on every call, whatever bits are requested.
            iccReader = Dal.getInstance(context).getIcc();
            PollingResult result;
            long startTS;
            // The masks later passed to closeReaders are applied to this byte.
            byte type = readerType.getEReaderType();
            if ((readerType.getEReaderType() & EReaderType.MAG.getEReaderType()) == EReaderType.MAG.getEReaderType()) {
                magReader = Dal.getInstance(context).getMag();
                // Closing before opening means each poll starts from a freshly opened and reset
                // mag reader, even if an earlier poll left it open.
                magReader.close();
                magReader.open();
                magReader.reset();
            }
            if ((readerType.getEReaderType() & EReaderType.PICC.getEReaderType()) == EReaderType.PICC.getEReaderType()) {
                // Fetched only on the first poll that asks for it; after that the cached reader is
                // closed and reopened on each poll.
                if (internalPicc == null) {
                    internalPicc = Dal.getInstance(context).getPicc(EPiccType.INTERNAL);
                }
                internalPicc.close();
                internalPicc.open();
            }
            if ((readerType.getEReaderType() & EReaderType.PICCEXTERNAL.getEReaderType()) == EReaderType.PICCEXTERNAL.getEReaderType()) {
                if (externalPicc == null) {
                    externalPicc = Dal.getInstance(context).getPicc(EPiccType.EXTERNAL);
                }
                externalPicc.close();
                externalPicc.open();
            }
            startTS = System.currentTimeMillis();
            // Busy loop with no pause between passes. Each pass checks mag, ICC, PICC and external
            // PICC in that order, and the first reader that reports a card ends the poll.
            while (!stopRequested) {
                // A timeout of 0 or less never expires, so only stopPolling ends the loop. With
                // timeout 3000, a pass at 3001 ms elapsed returns TIMEOUT with the whole requested
                // readerType and closes every requested reader.
                if (timeout > 0 && System.currentTimeMillis() - startTS > timeout) {
                    result = new PollingResult();
                    result.setOperationType(PollingResult.EOperationType.TIMEOUT);
                    result.setReaderType(readerType);
                    closeReaders(type);
                    return result;
                }

                if ((EReaderType.MAG.getEReaderType() & type) == EReaderType.MAG.getEReaderType() && magReader.isSwiped()) {
                    result = new PollingResult();
                    TrackData trackData = magReader.read();
                    result.setOperationType(PollingResult.EOperationType.OK);
                    result.setReaderType(EReaderType.MAG);
                    result.setTrack1(trackData.getTrack1());
                    result.setTrack2(trackData.getTrack2());
                    result.setTrack3(trackData.getTrack3());
                    //skip swipe card when mag track data is null and start polling again
                    if (trackData.getTrack1().equals("") && trackData.getTrack2().equals("") && trackData.getTrack3().equals("")) {
                        AppLog.d(AppLog.ELogModule.IPPS, TAG, "mag.read no trackdata");
                        continue;
                    } else {
                        // A swipe with any track data closes every requested reader, the mag
                        // reader included.
                        closeReaders(type);
                        return result;
                    }
                }

                if ((EReaderType.ICC.getEReaderType() & type) == EReaderType.ICC.getEReaderType() && iccReader.detect((byte) 0)) {
                    // Stays 0 if the device info query fails, so the plain-detect branch below is
                    // taken.
                    byte magReaderCombined = 0;
                    try {
                        magReaderCombined = BaseSystemManager.getInstance().getDeviceInfo().magReaderCombined;
                    } catch (BaseSystemException e) {
                        e.printStackTrace();
                    }

                    // Without a combined reader, detection alone counts as a card. With one, the
                    // card counts only once iccInit returns non-null. A null result or an
                    // IccException leaves the loop polling.
                    if (magReaderCombined == 0) {
                        result = new PollingResult();
                        result.setOperationType(PollingResult.EOperationType.OK);
                        result.setReaderType(EReaderType.ICC);

                        // The mask clears the ICC and external PICC bits, so the ICC reader stays
                        // open for the caller. Type 0x0F gives 0x05, which closes mag and both
                        // PICC readers. Type 0x0B gives 0x01, which closes only mag.
                        closeReaders((byte) (type & 0x05));
                        return result;
                    } else { //magReaderCombined
                        try {
                            if (IccManager.getInstance().iccInit((byte) 0) != null) { // ICC is powered on
                                result = new PollingResult();
                                result.setOperationType(PollingResult.EOperationType.OK);
                                result.setReaderType(EReaderType.ICC);

                                closeReaders((byte) (type & 0x05));
                                return result;
                            }
                        } catch (IccException e) { //A card is inserted, but power on failed
                        }
                    }
                }

                if ((EReaderType.PICC.getEReaderType() & type) == EReaderType.PICC.getEReaderType()) {
                    // detect runs on every pass; a null result means no card yet, and the loop
                    // moves on.
                    final PiccCardInfo info = internalPicc.detect(EDetectMode.EMV_AB);
                    if (info != null) {
                        result = new PollingResult();
                        result.setOperationType(PollingResult.EOperationType.OK);
                        result.setReaderType(EReaderType.PICC);
                        result.setSerialInfo(info.getSerialInfo());

                        // Keeps only the mag and ICC bits, so both PICC readers stay open for work
                        // on the detected card. Type 0x0F gives 0x03.
                        closeReaders((byte) (type & 0x03));
                        return result;
                    }
                }

                if ((EReaderType.PICCEXTERNAL.getEReaderType() & type) == EReaderType.PICCEXTERNAL.getEReaderType()) {
                    final PiccCardInfo info = externalPicc.detect(EDetectMode.EMV_AB);

                    if (info != null) {
                        result = new PollingResult();
                        result.setOperationType(PollingResult.EOperationType.OK);
                        result.setReaderType(EReaderType.PICCEXTERNAL);
                        result.setSerialInfo(info.getSerialInfo());

                        closeReaders((byte) (type & 0x03));
                        return result;
                    }
                }
            }
            // Reached only after stopRequested is set.
            result = new PollingResult();
            // For example, setIsPause(true) followed by stopPolling gives PAUSE, and stopPolling
            // alone gives CANCEL.
            if (pauseRequested) { // pause
                result.setOperationType(PollingResult.EOperationType.PAUSE);
            } else {
                result.setOperationType(PollingResult.EOperationType.CANCEL);
            }
            closeReaders(type);
            return result;
        }
    }

    @Override
    public void setIsPause(boolean isPause) {
        // Only sets the flag and does not end the loop; it takes effect once stopPolling stops it.
        pauseRequested = isPause;
    }

    @Override
    public void stopPolling() {
        // Waits 30 ms before raising the flag, so the caller blocks at least that long. The poll
        // then ends on its next pass, after closing its readers.
        SystemClock.sleep(30);
        stopRequested = true;
    }

    /**
     * Bits 0x01, 0x02, 0x04 and 0x08 select mag, ICC, PICC and external PICC. Bit 0x04 closes both
     * PICC readers.
     * Failures are printed and ignored, so every selected reader is still attempted.
     */
    private void closeReaders(byte reader) {
        // mag
        if ((reader & 0x01) != 0 && magReader != null) {
            try {
                magReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // icc
        if ((reader & 0x02) != 0 && iccReader != null) {
            try {
                iccReader.close((byte) 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // picc
        if ((reader & 0x0C) != 0) {
            // Either PICC bit closes the external reader, while the internal one needs 0x04, so a
            // mask of 0x08 closes only the external reader.
            if (externalPicc != null) {
                try {
                    externalPicc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ((reader & 0x04) != 0 && internalPicc != null) {
                try {
                    internalPicc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
