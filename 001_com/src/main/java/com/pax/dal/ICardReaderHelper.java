/*
 * Polls for a card on the readers chosen by EReaderType within a timeout and may throw
 * IccDevException, MagDevException or PiccDevException. Polling can also be paused or stopped.
 */
package com.pax.dal;

import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PiccDevException;

public interface ICardReaderHelper {
    PollingResult polling(EReaderType readerType, int timeout) throws IccDevException, MagDevException, PiccDevException;

    void setIsPause(boolean isPause);

    void stopPolling();
}
