/*
 * Builds an NFCCmdExchangeResult from the byte array in the post-operation reply, or records a
 * TerminalLibException when an error code is present. Messages with any other action are ignored
 * here, and the latch is counted down by onPostOperation, not by this handler.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.Intent
import android.os.Bundle
import android.os.Message

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCmdExchangeResult

open class NFCCmdExchangeServiceConnection(message: Message) : SynchronousServiceConnection<NFCCmdExchangeResult>(message) {
    override fun handleMessage(message: Message) {
        val intent = message.obj as? Intent
        if (intent?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.debug("[NFCCmdExchangeServiceConnection] Decrementing latch")
            // With no extras an empty Bundle is used, so hasError is false and the result holds a
            // null array.
            val extras = intent.extras ?: Bundle().also {
                Logger.debug("NFCCmdExchangeServiceConnection - [Error] empty intent")
            }

            if (hasError(extras)) {
                handleException(extras)
                return
            }

            result = getNFCCmdExchangeResultFromBundle(extras)
        }
    }

    private fun getNFCCmdExchangeResultFromBundle(bundle: Bundle): NFCCmdExchangeResult {
        return NFCCmdExchangeResult(
            bundle.getByteArray("PP_CMD_EXCHANGE_BYTE_ARRAY")
        )
    }
}
