/*
 * Decodes the post-operation reply of an NFC slot operation into an NFCResult holding a start
 * slot, an end slot, an array of slot maps and a result code. Error replies set exception instead.
 * The class is open, so subclasses inherit this decoding.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.Intent
import android.os.Bundle
import android.os.Message

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCResult

open class NFCServiceConnection(message: Message) : SynchronousServiceConnection<NFCResult>(message) {

    override fun handleMessage(message: Message) {
        val intent = message.obj as? Intent
        if (intent?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.debug("[NFCServiceConnection] Decrementing latch")
            val extras = intent.extras ?: Bundle().also {
                Logger.debug("NFCServiceConnection - [Error] empty intent")
            }

            if (hasError(extras)) {
                handleException(extras)
                return
            }

            result = getNFCResultFromBundle(extras)
        }
    }

    private fun getNFCResultFromBundle(bundle: Bundle): NFCResult {
        // If PP_NFC_SLOTS is missing or is not an array of HashMap, the cast yields null and an
        // empty array is used. Missing ints read as 0.
        return NFCResult(
            bundle.getInt("PP_NFC_START_SLOT"),
            bundle.getInt("PP_NFC_END_SLOT"),
            bundle.getSerializable("PP_NFC_SLOTS") as? Array<HashMap<String, Any?>> ?: (emptyArray()),
            bundle.getInt("PP_NFC_RESULT")
        )
    }
}
