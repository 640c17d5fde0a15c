/*
 * Lets a caller block until a service operation finishes and then read its outcome from result or
 * exception. A subclass's handleMessage fills one of the two from the reply, and onPostOperation
 * counts the one-shot latch down. await returns when that happens or when its timeout ends. Update
 * broadcasts go to the optional listener before the base class handles the message.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.connections

import android.content.Intent
import android.os.Bundle
import android.os.Message

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.exceptions.TerminalLibException

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class SynchronousServiceConnection<Result : Any>(
    message: Message,
    private val listener: TerminalLibEventListener? = null
) : BaseServiceConnection(message) {

    /**
     * Set by handleException; null means no error reply was handled.
     */
    var exception: TerminalLibException? = null
    lateinit var result: Result

    // Released once the post-operation message has been handled
    private val mLatch by lazy { CountDownLatch(1) }

    override fun onPostOperation(message: Message) {
        super.onPostOperation(message)
        // Counts down only after super returns; since the count is 1, any later count-down does
        // nothing.
        this.mLatch.countDown()
    }

    override fun onPreHandleMessage(message: Message) {
        message.obj.let { it as? Intent }?.let { intent ->
            when(intent.action) {
                "br.com.obnelia.pagseguro.PLUG_PAG_UPDATE_ACTION" -> {
                    val updateMessage = intent.getStringExtra("PP_MESSAGE") ?: ""
                    when (intent.getStringExtra("PP_ACTION")) {
                        "PP_ACTION_UPDATE_MESSAGE" -> {
                            listener?.onEvent(
                                TerminalLibEventData(updateMessage)
                            )
                        }
                    }
                }
            }
        }

        super.onPreHandleMessage(message)
    }

    protected fun hasError(extras: Bundle): Boolean {
        // The key alone marks an error, even if its value is null.
        return extras.containsKey("PP_ERROR_CODE")
    }

    protected fun handleException(extras: Bundle) {
        this.exception = TerminalLibException(
            extras.getString("PP_MESSAGE") ?: "",
            extras.getString("PP_ERROR_CODE") ?: ""
        )
    }

    /**
     * A positive value waits at most that many seconds: await(30) returns after 30 s with no sign
     * of the timeout. Zero or a negative value waits without limit.
     */
    fun await(secondsTimeout: Int = 0) {
        try {

            if (Thread.currentThread().isInterrupted) {
                Logger.info("Current thread is already interrupted")
                return
            }

            when {
                secondsTimeout > 0 -> this.mLatch.await(secondsTimeout.toLong(), TimeUnit.SECONDS)
                else -> this.mLatch.await()
            }
        } catch (e: InterruptedException) {
            Logger.error("Error to interrupt SynchronousServiceConnection", e)
            // Restores the interrupt flag that the exception cleared, so callers can still see it.
            Thread.currentThread().interrupt()
        }
    }
}
