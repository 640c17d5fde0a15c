/*
 * Runs caller-supplied PlugPag operations through observables built by PlugPagObservables and
 * reports each outcome to a typed listener. Every async method hands its operation lambda to
 * createSimpleObservable, subscribes, and sorts the emitted value into a success or error
 * callback, mostly by checking a numeric result code. A throwable raised along the way is turned
 * into a synthetic error result, or an error message, built from its message and error code via
 * the shared extension helpers. All of these methods write their subscription into the single
 * subscribe field, so disposeSubscriber only reaches the subscription started most recently.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.asyncplugpag

import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAbortResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInstallment
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNFCResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagCmdExchangeResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.applyErrorOrUnknown
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.errorCodeOrUnknown
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.messageOrUnknown
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAPDUCmdExchangeListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAbortListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagActivationListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagInstallmentsListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagIsActivatedListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagLastTransactionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagNFCListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagSetStylesListener

import io.reactivex.disposables.Disposable

internal class PlugPagAsyncMethods(private val plugPagObservables: PlugPagObservables): PlugPagAsyncContract {

    /**
     * Each async method overwrites this reference with its own new subscription, so after two
     * calls only the second one can be disposed through disposeSubscriber.
     */
    private var subscribe: Disposable? = null

    /**
     * Finaliza o subscribe
     */
    override fun disposeSubscriber() {
        // The safe call makes this a no-op when no async method has run yet; once disposed, the
        // RxJava consumers passed to subscribe are no longer invoked, so the listener gets no
        // callback.
        subscribe?.dispose()
    }
    /**
     * Realiza um pagamento de forma assíncrona
     */
    override fun doAsyncPayment(listener: PlugPagPaymentListener, operation: () -> PlugPagTransactionResult) {

        // The operation is passed into createSimpleObservable wrapped but not invoked, so the
        // blocking work happens inside the observable rather than at this line.
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("doAsyncPayment = $it")
                // result is nullable here, so a null result is treated like a failure: for
                // example, a result of 0 goes to onSuccess, while null or 2 sends the same
                // unchanged object to onError.
                if (it.result != null && it.result == 0) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it)
                }
            }, {
                Logger.error("doAsyncPayment = Error", it)
                // errorMessage takes the throwable's message as is, which may be null, while
                // errorCode falls back through errorCodeOrUnknown.
                listener.onError(PlugPagTransactionResult(errorMessage = it.message, errorCode = it.errorCodeOrUnknown))
            })
    }

    /**
     * No result check is made: whatever Boolean the operation returns, false included, reaches
     * onSetStylesFinished, and only a thrown error reaches onError with a message.
     */
    override fun asyncSetStyle(listener: PlugPagSetStylesListener, operation: () -> Boolean) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({ onSetStylesFinished ->
                Logger.info("asyncSetStyle = $onSetStylesFinished")
                listener.onSetStylesFinished(onSetStylesFinished)
            }, {
                Logger.error("asyncSetStyle = Error", it)
                listener.onError(it.messageOrUnknown)
            })
    }

    /**
     * Inicializa o pinpad de forma assíncrona
     */
    override fun doAsyncInitializeAndActivatePinpad(
        listener: PlugPagActivationListener,
        operation: () -> PlugPagInitializationResult) {

        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({ plugPagInitializationResult ->
                Logger.info("doAsyncInitializeAndActivatePinpad = $plugPagInitializationResult")
                // Only a result of exactly 0 counts as success; any other value passes the
                // original result object to onError so the listener sees its own code and message.
                if (plugPagInitializationResult.result == 0) {
                    listener.onSuccess(plugPagInitializationResult)
                } else {
                    listener.onError(plugPagInitializationResult)
                }
            }, {
                Logger.error("doAsyncInitializeAndActivatePinpad = Error", it)
                // The synthetic result is built positionally from -9999, the throwable's error
                // code, and its message, or GENERIC_ACTIVATION_ERROR_MESSAGE when that message is
                // null.
                listener.onError(PlugPagInitializationResult(
                    -9999,
                    it.errorCodeOrUnknown,
                    it.message ?: GENERIC_ACTIVATION_ERROR_MESSAGE
                ))
            })
    }

    /**
     * Verifica se o Pinpad está ativado de forma assíncrona
     */
    override fun asyncIsAuthenticated(
        isActivatedListener: PlugPagIsActivatedListener,
        operation: () -> Boolean) {

        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({ isAuthenticated ->
                Logger.info("asyncIsAuthenticated = $isAuthenticated")
                // A false value is delivered as a normal answer through onIsActivated; onError is
                // reserved for a throwable raised while running the operation.
                isActivatedListener.onIsActivated(isAuthenticated)
            }, {
                Logger.error("asyncIsAuthenticated = Error", it)
                isActivatedListener.onError(it.messageOrUnknown)
            })
    }

    /**
     * Desativa o pinpad de forma assíncrona
     */
    override fun asyncDeactivate(listener: PlugPagActivationListener,
                                 operation: () -> PlugPagInitializationResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncDeactivate = $it")
                // Follows the same rule as activation, where 0 means success and anything else is
                // forwarded unchanged to onError.
                if (it.result == 0) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it)
                }
            }, {
                Logger.error("asyncDeactivate = Error", it)
                // Builds the same synthetic result as the activation path, so the fallback text is
                // GENERIC_ACTIVATION_ERROR_MESSAGE even though this is a deactivation.
                listener.onError(PlugPagInitializationResult(
                    -9999,
                    it.errorCodeOrUnknown,
                    it.message ?: GENERIC_ACTIVATION_ERROR_MESSAGE
                ))
            })
    }

    /**
     * Realiza um cancelamento de pagamento de forma assíncrona
     */
    override fun doAsyncVoidPayment(listener: PlugPagPaymentListener,
                                    operation: () -> PlugPagTransactionResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("doAsyncVoidPayment = $it")
                // Uses the same null-aware check as doAsyncPayment, so a missing result code is
                // reported as an error.
                if (it.result != null && it.result == 0) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it)
                }
            }, {
                Logger.error("doAsyncVoidPayment = Error", it)
                // Unlike doAsyncPayment, the message goes through messageOrUnknown, so
                // errorMessage is filled even when the throwable carries none.
                listener.onError(
                    PlugPagTransactionResult(
                        errorMessage = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown
                    )
                )
            })
    }

    /**
     * Realiza um abort de forma assíncrona
     */
    override fun asyncAbort(listener: PlugPagAbortListener,
                            operation: () -> PlugPagAbortResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncAbort = $it")
                // The abort result is reduced to a Boolean, where 0 gives onAbortRequested(true)
                // and any other code gives false; onError fires only for a thrown error.
                listener.onAbortRequested(it.result == 0)
            }, {
                Logger.error("asyncAbort = Error", it)
                listener.onError(it.messageOrUnknown)
            })
    }

    /**
     * Requisita a recuperação da última transação de forma assíncrona
     */
    override fun asyncGetLastApprovedTransaction(listener: PlugPagLastTransactionListener,
                                                 operation: () -> PlugPagTransactionResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncGetLastApprovedTransaction = $it")
                // The transaction is forwarded without checking its result code, so a non-zero
                // result still arrives through onRequestedLastTransaction.
                listener.onRequestedLastTransaction(it)
            }, {
                Logger.error("asyncGetLastApprovedTransaction = Error", it)
                listener.onError(
                    PlugPagTransactionResult(
                        errorMessage = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown
                    )
                )
            })
    }

    /**
     * Calcula as parcelas de forma assíncrona
     */
    override fun asyncCalculateInstallments(listener: PlugPagInstallmentsListener,
                                            operation: () -> Array<String>) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncCalculateInstallments = $it")
                // isNullOrEmpty treats an empty array as a failure, so an empty array produces the
                // fixed error text instead of an empty installment list.
                if (it.isNullOrEmpty()) {
                    listener.onError("Nâo foi possível calcular as parcelas")
                } else {
                    listener.onCalculateInstallments(it)
                }
            }, {
                Logger.error("asyncCalculateInstallments = Error", it)
                listener.onError(it.messageOrUnknown)
            })
    }

    /**
     * Calcula as parcelas de forma assíncrona
     */
    override fun asyncCalculateInstallmentsWithTotalAmount(listener: PlugPagInstallmentsListener,
                                                           operation: () -> Array<PlugPagInstallment>) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncCalculateInstallmentsWithTotalAmount = $it")
                // The same empty-array rule applies to the PlugPagInstallment array, which only
                // reaches onCalculateInstallmentsWithTotalAmount when it holds at least one entry.
                if (it.isNullOrEmpty()) {
                    listener.onError("Não foi possível calcular as parcelas")
                } else {
                    listener.onCalculateInstallmentsWithTotalAmount(it)
                }
            }, {
                Logger.error("asyncCalculateInstallmentsWithTotalAmount = Error", it)
                listener.onError(it.messageOrUnknown)
            })
    }

    /**
     * Reimprime o comprovante do cliente de forma assíncrona
     */
    override fun asyncReprintCustomerReceipt(listener: PlugPagPrinterListener,
                                             operation: () -> PlugPagPrintResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncReprintCustomerReceipt = $it")
                // Success is result 0; any other code sends the printer's own result object to
                // onError.
                if (it.result == 0) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it)
                }
            }, {
                Logger.error("asyncReprintCustomerReceipt = Error", it)
                // A thrown error becomes a PlugPagPrintResult with result -9999 and steps set to
                // NO_STEPS_PRINTED, giving the listener the same type on both failure paths.
                listener.onError(
                    PlugPagPrintResult(
                        result = -9999,
                        message = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown,
                        steps = NO_STEPS_PRINTED
                    )
                )
            })
    }

    /**
     * Reimprime o comprovante do estabelecimento de forma assíncrona
     */
    override fun asyncReprintEstablishmentReceipt(listener: PlugPagPrinterListener,
                                                  operation: () -> PlugPagPrintResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncReprintEstablishmentReceipt = $it")
                // This uses the same rule and the same error shape as asyncReprintCustomerReceipt;
                // only the log tag differs.
                if (it.result == 0) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it)
                }
            }, {
                Logger.error("asyncReprintEstablishmentReceipt = Error", it)
                listener.onError(
                    PlugPagPrintResult(
                        result = -9999,
                        message = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown,
                        steps = NO_STEPS_PRINTED
                    )
                )
            })
    }

    /**
     * Realiza a escrita no NFC de forma assíncrona
     */
    override fun asyncWriteNFC(listener: PlugPagNFCListener,
                               operation: () -> PlugPagNFCResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncWriteNFC = $it")
                // Unlike most methods here, the NFC success code is 1 rather than 0; any other
                // value, 0 included, passes through applyErrorOrUnknown before reaching onError.
                if (it.result == 1) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it.applyErrorOrUnknown())
                }
            }, {
                Logger.error("asyncWriteNFC = Error", it)
                listener.onError(
                    PlugPagNFCResult(
                        errorMessage = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown
                    )
                )
            })
    }

    /**
     * Realiza a leitura no NFC de forma assíncrona
     */
    override fun asyncReadNFC(listener: PlugPagNFCListener,
                               operation: () -> PlugPagNFCResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncReadNFC = $it")
                // This shares asyncWriteNFC's rule, where result 1 is success and every other
                // value goes through applyErrorOrUnknown to onError.
                if (it.result == 1) {
                    listener.onSuccess(it)
                } else {
                    listener.onError(it.applyErrorOrUnknown())
                }
            }, {
                Logger.error("asyncReadNFC = Error", it)
                listener.onError(
                    PlugPagNFCResult(
                        errorMessage = it.messageOrUnknown,
                        errorCode = it.errorCodeOrUnknown
                    )
                )
            })
    }

    /**
     * Realiza o abort do NFC de forma assíncrona
     */
    override fun asyncAbortNFC(listener: PlugPagAbortListener, operation: () -> PlugPagNFCResult) {
        subscribe = plugPagObservables.createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncAbortNFC = $it")
                // The emitted PlugPagNFCResult is only logged; the listener is told true on every
                // normal emission, and only a thrown error leads to onError.
                listener.onAbortRequested(true)
            }, {
                Logger.error("asyncAbortNFC = Error", it)
                listener.onError(it.messageOrUnknown)
            })
    }

    override fun asyncApduCommand(listener: PlugPagAPDUCmdExchangeListener, operation: () -> PlugPagCmdExchangeResult) {
        subscribe = plugPagObservables
            .createSimpleObservable { operation() }
            .subscribe({
                Logger.info("asyncApduCommand = $it")
                // No success check is made: every emitted exchange result goes to onSuccess after
                // applyErrorOrUnknown, so the listener must inspect the result for failures.
                listener.onSuccess(it.applyErrorOrUnknown())
            }, { throwable ->
                Logger.error("asyncApduCommand = Error", throwable)
                // The failure is wrapped in a PlugPagCmdExchangeResult with message and error code
                // taken from the throwable, so this listener gets the exchange type on both paths.
                listener.onError(
                    PlugPagCmdExchangeResult(
                        message = throwable.messageOrUnknown,
                        errorCode = throwable.errorCodeOrUnknown
                    )
                )
            })
    }

    companion object {

        /**
         * This is the fallback text for the activation and deactivation error results when the
         * throwable has no message.
         */
        private const val GENERIC_ACTIVATION_ERROR_MESSAGE = "Erro ao ativar"
        /**
         * This is the step count placed in the synthetic print results built when reprinting
         * throws.
         */
        private const val NO_STEPS_PRINTED = 0

        /**
         * Does the same as calling the constructor, handing the given observables to a new
         * instance that shares no subscription state with other instances.
         */
        fun create(observables: PlugPagObservables): PlugPagAsyncMethods {
            return PlugPagAsyncMethods(observables)
        }
    }
}
