/*
 * Turns the post-operation reply of an NFC card-info request into an NFCCardInfosResult, or into a
 * TerminalLibException in exception when the reply has an error code. Only the message goes to the
 * base class, so its listener stays null and update messages reach no one.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.Intent
import android.os.Bundle
import android.os.Message

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCardInfosResult

class NFCCardInfosServiceConnection(message: Message) :
    SynchronousServiceConnection<NFCCardInfosResult>(message) {

    override fun handleMessage(message: Message) {
        val intent = message.obj as? Intent
        if (intent?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {

            Logger.debug("[NFCInfosServiceConnection] Decrementing latch")
            val extras = intent.extras ?: Bundle().also {
                Logger.debug("NFCInfosServiceConnection - [Error] empty intent")
            }

            // On error, result is left unassigned, so callers must check exception before reading
            // result.
            if (hasError(extras)) {
                handleException(extras)
                return
            }

            result = getNFCCardInfoResultFromBundle(extras)
        }
    }

    private fun getNFCCardInfoResultFromBundle(bundle: Bundle): NFCCardInfosResult {
        // Absent keys read as Bundle defaults: 0 for the int and both bytes, null for the byte
        // array and the serial number.
        return NFCCardInfosResult(
            bundle.getInt("PP_NFC_RESULT"),
            bundle.getByte("PP_NFC_CARD_TYPE"),
            bundle.getByte("PP_NFC_CID"),
            bundle.getByteArray("PP_NFC_OTHER"),
            bundle.getSerializable("PP_NFC_CARD_SERIAL_NUMBER")
        )
    }
}
