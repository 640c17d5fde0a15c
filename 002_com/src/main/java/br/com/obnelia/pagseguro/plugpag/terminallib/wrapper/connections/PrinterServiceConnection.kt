/*
 * Maps the printer's post-operation reply to a PrinterResult of code, message, error code and
 * step, or to a TerminalLibException when PP_ERROR_CODE is present. No listener is passed up, so
 * update broadcasts are not forwarded.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.Intent
import android.os.Bundle
import android.os.Message

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.PrinterResult

class PrinterServiceConnection(message: Message) : SynchronousServiceConnection<PrinterResult>(message) {

    override fun handleMessage(message: Message) {
        val intent = message.obj as? Intent
        if (intent?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {

            Logger.debug("[PrinterServiceConnection] Decrementing latch")
            val extras = intent.extras ?: Bundle().also {
                Logger.debug("PrinterServiceConnection - [Error] empty intent")
            }

            if (hasError(extras)) {
                handleException(extras)
                return
            }

            // Assigned only on success; after an error reply this stays uninitialized and reading
            // it throws.
            this.result = getPrintResultFromBundle(extras)
        }
    }

    private fun getPrintResultFromBundle(bundle: Bundle): PrinterResult {
        // Missing ints read as 0 and missing strings as null, so a reply without PP_PRINTER_STEP
        // reports step 0.
        return PrinterResult(
            bundle.getInt("PP_PRINTER_RESULT"),
            bundle.getString("PP_PRINTER_MESSAGE"),
            bundle.getString("PP_PRINTER_ERROR_CODE"),
            bundle.getInt("PP_PRINTER_STEP")
        )
    }
}
