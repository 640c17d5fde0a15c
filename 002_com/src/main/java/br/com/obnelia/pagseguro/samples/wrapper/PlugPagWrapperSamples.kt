/*
 * Each top-level function here builds a new PlugPag wrapper from an Android Context, types it as
 * IPlugPagWrapper and makes one or a few calls to show the request data, results and listeners
 * that the wrapper uses. Synchronous samples get a result object back, and in the transaction
 * samples its nullable result code is matched against 0 to 4 with an else fallback. Asynchronous
 * samples pass an anonymous listener object to the call and see outcomes only in its callbacks.
 * The synchronous payment samples follow a fixed order: check authentication, register an event
 * listener, apply style data and a printer layout, then call doPayment. None of the functions
 * returns a value to its caller.
 */
package br.com.obnelia.pagseguro.samples.wrapper

import android.content.Context
import br.com.obnelia.pagseguro.plugpagservice.wrapper.IPlugPagWrapper
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagActivationData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.value
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCustomPrinterLayout
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEffectuatePreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInstallment
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNFCResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNearFieldCardData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPaymentData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoKeyingData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagReceiptSMSData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagStyleData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagVoidData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagCmdExchangeResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAPDUCmdExchangeListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAbortListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagActivationListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagInstallmentsListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagIsActivatedListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagLastTransactionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagNFCListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPrintActionListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagSetStylesListener

/**
 * Code Samples of methods of the Wrapper
 */

// SYNC METHODS

fun checkPermissionPlugPagServiceSample(context: Context) {
    // Every sample constructs its own wrapper from the passed Context rather than taking one from
    // outside, so no wrapper is passed between these functions.
    val plugPag: IPlugPagWrapper = PlugPag(context)
    plugPag.checkPermissionPlugPagService()
}

fun initializeAndActivatePinpadSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // PlugPagActivationData wraps a single activation code string; deactivateSample and the two
    // async activation and deactivation samples build it the same way.
    val data = PlugPagActivationData("Seu Código de Ativação")
    // This sits in the synchronous group, so the outcome comes back as the return value instead of
    // through a PlugPagActivationListener as in doAsyncInitializeAndActivatePinpadSample.
    val activationResult = plugPag.initializeAndActivatePinpad(data)

    // The outcome code is read from result but nothing branches on it here; the payment samples
    // show a full when over the codes.
    activationResult.result
}

fun isAuthenticatedSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // No Exception
    try {
        // Only whether the call throws is observed; the Boolean it returns is discarded, unlike
        // the payment samples, which return early when it is false.
        plugPag.isAuthenticated()
    }catch (e: PlugPagException) {
        // Exception
    }
}

fun invalidateAuthenticationSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Takes no arguments and is called without first checking isAuthenticated.
    plugPag.invalidateAuthentication()
}

fun updateRemoteConfigSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    plugPag.updateRemoteConfig()
}

fun deactivateSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val data = PlugPagActivationData("Seu Código de Ativação")
    // Deactivation takes the same PlugPagActivationData type as activation and returns a result
    // object read the same way.
    val deactivationResult = plugPag.deactivate(data)

    deactivationResult.result
}

fun doPaymentDebitoAVistaSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // A false result or a PlugPagException from isAuthenticated returns before the payment.
    try {
        if (!plugPag.isAuthenticated()) {
            return
        }
    } catch (e: PlugPagException) {
        return
    }

    // The anonymous listener gets one PlugPagEventData per event; its body is empty, so events are
    // received but not acted on.
    val eventListener = object : PlugPagEventListener {
        override fun onEvent(data: PlugPagEventData) {
            //data.eventCode 0, 1, 2, 3, 4, -1
        }
    }
    // Registered on this wrapper before doPayment, so it is already in place when the payment call
    // is made.
    plugPag.setEventListener(eventListener)

    // Note: The function setStyleData is sync: This is only necessary if
    // some attributes color or logo are changed.
    val styleData = PlugPagStyleData(
            1, 14761072, 14671840, 16769024, 1048576,
            1, 16725388, 7829368, 16777215, 1,
            16725388, 1, 16725388, 16777216
    )
    // A PlugPagException from setStyleData is caught and dropped, so a styling failure never
    // prevents the payment that follows.
    try {
        plugPag.setStyleData(styleData)
    } catch (e: PlugPagException) {
        //plugpag Error
    }
    // Define the customized printer layout
    val layout = PlugPagCustomPrinterLayout(
        "Título",
        "16769024", "1", "7829368" ,
        "14761072", "1", "1", "16769024", 10
    )
    // Set after the style data and before doPayment; the layout takes Strings, some with the same
    // digits that PlugPagStyleData receives as Ints, plus a trailing Int 10.
    plugPag.setPlugPagCustomPrinterLayout(layout)

    // Note: configure transaction data
    val paymentData = PlugPagPaymentData(
            2, 2000, 1, 1,
        "Código da Venda", false, false, false
    )

    // The payment data here is 2, 2000, 1, 1 followed by a code and three false flags; the two
    // installment samples change the first argument to 1, the third to 2 or 3 and the fourth to 5.
    val transactionResult = plugPag.doPayment(paymentData)

    // result is nullable: a null code skips the whole when through ?.let, so not even else runs.
    // Codes 1 and 2 have separate branches although both are marked as errors, and any code
    // outside 0 to 4 goes to else.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPaymentCreditoParceladoVendedorSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // As in the debit sample, a false result or an exception here stops the payment.
    try {
        if (!plugPag.isAuthenticated()) {
            return
        }
    } catch (e: PlugPagException) {
        return
    }

    // Same event listener, style and layout setup as doPaymentDebitoAVistaSample, in the same
    // order, before the payment is made.
    val eventListener = object : PlugPagEventListener {
        override fun onEvent(data: PlugPagEventData) {
            //data.eventCode 0, 1, 2, 3, 4, -1
        }
    }
    plugPag.setEventListener(eventListener)

    // Note: The function setStyleData is sync: This is only necessary if
    // some attributes color or logo are changed.
    val styleData = PlugPagStyleData(
            1, 14761072, 14671840, 16769024, 1048576,
            1, 16725388, 7829368, 16777215, 1,
            16725388, 1, 16725388, 16777216
    )
    // As in the debit sample, a failed setStyleData is swallowed and the payment still runs.
    try {
        plugPag.setStyleData(styleData)
    } catch (e: PlugPagException) {
        //plugpag Error
    }
    val layout = PlugPagCustomPrinterLayout(
        "Título",
        "16769024", "1", "7829368" ,
        "14761072", "1", "1", "16769024",10)
    // The layout values match those in the debit sample; only the line breaks differ.
    plugPag.setPlugPagCustomPrinterLayout(layout)

    // Note: configure transaction data
    val paymentData = PlugPagPaymentData(
            1, 2000, 2, 5,
        "Código da Venda", false, false, false
    )

    // Data 1, 2000, 2, 5 differs from the debit sample's 2, 2000, 1, 1 in the first, third and
    // fourth positions; the third value 2 is the same Int that calculateInstallmentsByTypeSample
    // passes.
    val transactionResult = plugPag.doPayment(paymentData)

    // Same null-skipping dispatch on the result code as in the debit sample.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPaymentCreditoParceladoCompradorSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // As in the debit sample, a false result or an exception here stops the payment.
    try {
        if (!plugPag.isAuthenticated()) {
            return
        }
    } catch (e: PlugPagException) {
        return
    }

    val eventListener = object : PlugPagEventListener {
        override fun onEvent(data: PlugPagEventData) {
            //data.eventCode 0, 1, 2, 3, 4, -1
        }
    }
    // Listener, style data and layout are applied as in the two synchronous payment samples above.
    plugPag.setEventListener(eventListener)

    // Note: The function setStyleData is sync: This is only necessary if
    // some attributes color or logo are changed.
    val styleData = PlugPagStyleData(
            1, 14761072, 14671840, 16769024, 1048576,
            1, 16725388, 7829368, 16777215, 1,
            16725388, 1, 16725388, 16777216
    )
    // Styling errors are swallowed here too, so the payment does not depend on them.
    try {
        plugPag.setStyleData(styleData)
    } catch (e: PlugPagException) {
        //plugpag Error
    }
    val layout = PlugPagCustomPrinterLayout(
        "Título",
        "16769024", "1", "7829368" ,
        "14761072", "1", "1", "16769024", 10)
    plugPag.setPlugPagCustomPrinterLayout(layout)

    // Note: configure transaction data
    val paymentData = PlugPagPaymentData(
            1, 2000 , 3, 5,
        "Código da Venda", false, false, false
    )

    // Identical to the seller installment data except that the third argument is 3 instead of 2.
    val transactionResult = plugPag.doPayment(paymentData)

    // A null code skips every branch; codes above 4 or below 0 reach else.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun calculateInstallmentsSample(context: Context) {

    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The amount is passed as a String, unlike the Int 2000 in PlugPagPaymentData, and the comment
    // below reads it as R$ 20.00.
    val installmentsValues = plugPag
        .calculateInstallments("2000")

    // Iterates the returned values; the loop body does not use item.
    installmentsValues.forEach { item ->
        // Return the possible values of installments possible for the amount of R $ 20.00
    }
}

fun calculateInstallmentsByTypeSample(context: Context) {

    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The overload adds an Int; the 2 passed here is the value that the seller installment payment
    // data puts in its third position.
    val installmentsValues = plugPag
        .calculateInstallments("2000", 2)

    installmentsValues.forEach { item ->
        // Return the possible values of installments possible for the amount of R $ 20.00
    }
}

fun voidPaymentSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Void data is two identifying strings plus a Boolean; doAsyncVoidPaymentSample passes the
    // same type to its async call.
    val voidData = PlugPagVoidData("Código da transação", "ID da transação", false)

    // Voiding returns the same transaction result type as a payment, so its code is dispatched
    // with the same when.
    val transactionResult = plugPag.voidPayment(voidData)

    // A null result code skips the when entirely.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun getLastApprovedTransactionSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Needs no input; the returned transaction result is branched on exactly as a payment's would
    // be.
    val transactionResult = plugPag.getLastApprovedTransaction()

    // Null code means no branch runs, including else.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun abortSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Synchronous abort; asyncAbortSample makes the same request and reports through
    // PlugPagAbortListener instead.
    val abortResult = plugPag.abort()

    // The abort outcome is read from result but not acted on.
    abortResult.result
}

fun setPrintActionListenerSample(context: Context) {

    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The listener is only registered here; onPrint receives a nullable phone number, a nullable
    // transaction result and a nullable actions object.
    val printActionlistener = object : PlugPagPrintActionListener{
        override fun onPrint(
            phoneNumber: String?,
            transactionResult: PlugPagTransactionResult?,
            onFinishActions: PlugPagPrintActionListener.OnFinishPlugPagPrintActions?
        ) {
            // run makes onFinishActions the receiver, so the four calls go to that object in this
            // order, each given the wrapper; a null actions object skips all of them.
            onFinishActions?.run {
                doPrint(plugPag)
                doNothing(plugPag)
                showPopup(plugPag)
                // sendSMS is the only one of the four calls that also takes a recipient phone
                // number.
                sendSMS(plugPag, "Número de telefone do destinatário")
            }

        }

        // Errors arrive as a nullable PlugPagException, and this sample ignores them.
        override fun onError(exception: PlugPagException?) {

        }

    }

    // Registration returns a result object whose code is read on the next line but not branched
    // on.
    val printActionResult = plugPag.setPrintActionListener(printActionlistener)

    printActionResult.result
}

fun doPrintActionSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The action is chosen by the Int 3; the SMS sample below passes the same 3 together with a
    // phone number.
    plugPag.doPrintAction(3)
}

fun doPrintActionSMSSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // This overload adds the recipient phone number as a second argument.
    plugPag.doPrintAction(
        3,
        "Número de telefone do destinatário."
    )
}

fun reprintCustomerReceiptSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Reprint takes no arguments; asyncReprintCustomerReceiptSample reports the same operation
    // through PlugPagPrinterListener.
    plugPag.reprintCustomerReceipt()
}

fun reprintStablishmentReceiptSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The synchronous name is spelled Stablishment, while the async counterpart is
    // asyncReprintEstablishmentReceipt.
    plugPag.reprintStablishmentReceipt()
}

fun hasCapabilitySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        // Capability is queried with a raw Int; a PlugPagException is caught and ignored, and the
        // returned value is discarded.
        plugPag.hasCapability(0x06)

    } catch (e: PlugPagException) {

    }
}

fun hasSoftwareCapabilitySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // value() is an imported extension that converts the PlugPagCommand constant into the argument
    // hasSoftwareCapability takes.
    plugPag.hasSoftwareCapability(PlugPagCommand.OPERATION_ACTIVATE.value())
}

fun hasSoftwareCapabilityRemoteConfigModeSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The two-argument overload adds an operation mode from the same enum, also converted with
    // value().
    plugPag.hasSoftwareCapability(
        PlugPagCommand.OPERATION_ACTIVATE.value(),
        PlugPagCommand.OPERATION_MODE_REMOTECFG.value()
    )
}

// ASYNC METHODS

fun doAsyncPaymentDebitoAVistaSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Unlike the synchronous payment samples, there is no isAuthenticated check and no
    // setEventListener; progress arrives in onPaymentProgress and the outcome in onSuccess or
    // onError.
    val listener = object : PlugPagPaymentListener {
        override fun onSuccess(transactionResult: PlugPagTransactionResult) {
            //transactionResult.transactionCode
        }

        // The error callback gets a full PlugPagTransactionResult, not just a message, so its
        // fields can be inspected on failure.
        override fun onError(transactionResult: PlugPagTransactionResult) {
            //transactionResult.errorCode
        }

        override fun onPaymentProgress(eventData: PlugPagEventData) {

        }

        // Printer outcomes come as PlugPagPrintResult, a type separate from the transaction
        // result.
        override fun onPrinterSuccess(printerResult: PlugPagPrintResult) {

        }

        override fun onPrinterError(printerResult: PlugPagPrintResult) {

        }
    }

    // Same payment data as doPaymentDebitoAVistaSample.
    val paymentData = PlugPagPaymentData(
            2, 2000, 1, 1,
        "Código da Venda", false, false, false
    )

    // Nothing after the call reads a result; the listener is the only place the outcome is seen.
    plugPag.doAsyncPayment(paymentData, listener)
}

fun doAsyncPaymentCreditoParceladoVendedorSample(context: Context) {

    val plugPag: IPlugPagWrapper = PlugPag(context)

    val listener = object : PlugPagPaymentListener {
        override fun onSuccess(transactionResult: PlugPagTransactionResult) {
            //transactionResult.transactionCode
        }

        override fun onError(transactionResult: PlugPagTransactionResult) {
            //transactionResult.errorCode
        }

        override fun onPaymentProgress(eventData: PlugPagEventData) {

        }

        override fun onPrinterSuccess(printerResult: PlugPagPrintResult) {

        }

        override fun onPrinterError(printerResult: PlugPagPrintResult) {

        }
    }

    // Same data as the synchronous seller installment sample, 1, 2000, 2, 5.
    val paymentData = PlugPagPaymentData(
            1, 2000, 2, 5,
        "Código da Venda", false, false, false
    )

    // The listener passed here has the same five callbacks as in the debit async sample.
    plugPag.doAsyncPayment(paymentData, listener)
}

fun doAsyncPaymentCreditoParceladoCompradorSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val listener = object : PlugPagPaymentListener {
        override fun onSuccess(transactionResult: PlugPagTransactionResult) {
            //transactionResult.transactionCode
        }

        override fun onError(transactionResult: PlugPagTransactionResult) {
            //transactionResult.errorCode
        }

        override fun onPaymentProgress(eventData: PlugPagEventData) {

        }

        override fun onPrinterSuccess(printerResult: PlugPagPrintResult) {

        }

        override fun onPrinterError(printerResult: PlugPagPrintResult) {

        }
    }

    // Same as the seller installment data except that the third argument is 3.
    val paymentData = PlugPagPaymentData(
            1, 2000, 3, 5,
        "Código da Venda", false, false, false
    )

    // The outcome reaches only the listener callbacks.
    plugPag.doAsyncPayment(paymentData, listener)
}

fun doAsyncInitializeAndActivatePinpadSample(context: Context) {
    // Insert Activation Code

    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Activation reports progress events and then a PlugPagInitializationResult on either success
    // or error; asyncDeactivateSample reuses this listener type.
    val listener = object : PlugPagActivationListener {
        override fun onActivationProgress(data: PlugPagEventData) {
            //data.eventCode
        }

        override fun onSuccess(result: PlugPagInitializationResult) {

        }

        override fun onError(result: PlugPagInitializationResult) {

        }

    }

    // Note: transaction activation data
    val data = PlugPagActivationData("Seu Código de Ativação")

    // The call takes the data and the listener together; nothing else in this sample sees the
    // outcome.
    plugPag.doAsyncInitializeAndActivatePinpad(data, listener)
}

fun asyncIsAuthenticatedSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Success delivers a Boolean and failure a String message, instead of the PlugPagException
    // that the synchronous isAuthenticated can throw.
    val listener = object : PlugPagIsActivatedListener {
        override fun onIsActivated(isActivated: Boolean) {

        }

        override fun onError(errorMessage: String) {

        }
    }

    // Only the listener is passed, since this check takes no data.
    plugPag.asyncIsAuthenticated(listener)
}

fun asyncSetStylesSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The listener reports the style outcome as a Boolean, or a String message on error.
    val listener = object : PlugPagSetStylesListener {
        override fun onSetStylesFinished(setStylesResult: Boolean) {

        }

        override fun onError(errorMessage: String) {

        }
    }

    // Same style values as the synchronous samples.
    val styleData = PlugPagStyleData(
        1, 14761072, 14671840, 16769024, 1048576,
        1, 16725388, 7829368, 16777215, 1,
        16725388, 1, 16725388, 16777216
    )

    // Failures come to onError rather than being thrown, so no try is needed around this call.
    plugPag.asyncSetStyles(styleData, listener)
}

fun asyncDeactivateSample(context: Context) {

    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Deactivation uses PlugPagActivationListener, the same type as activation, with its progress,
    // success and error callbacks.
    val listener = object : PlugPagActivationListener {
        override fun onActivationProgress(data: PlugPagEventData) {
            //data.eventCode
        }

        override fun onSuccess(result: PlugPagInitializationResult) {

        }

        override fun onError(result: PlugPagInitializationResult) {

        }
    }

    val data = PlugPagActivationData("Seu Código de Ativação")

    // Takes the activation data and the listener, matching the parameter order of
    // doAsyncInitializeAndActivatePinpad.
    plugPag.asyncDeactivate(data, listener)
}

fun doAsyncVoidPaymentSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Voids use the payment listener type, so the printer callbacks are part of this listener too.
    val listener = object : PlugPagPaymentListener {
        override fun onSuccess(transactionResult: PlugPagTransactionResult) {
            //transactionResult.transactionCode
        }

        override fun onError(transactionResult: PlugPagTransactionResult) {
            //transactionResult.errorCode
        }

        override fun onPaymentProgress(eventData: PlugPagEventData) {

        }

        override fun onPrinterSuccess(printerResult: PlugPagPrintResult) {

        }

        override fun onPrinterError(printerResult: PlugPagPrintResult) {

        }
    }

    val data = PlugPagVoidData("Código da transação", "ID da transação", false)

    // Same PlugPagVoidData as voidPaymentSample, but the outcome arrives through the listener.
    plugPag.doAsyncVoidPayment(data, listener)
}

fun asyncAbortSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // onAbortRequested receives a Boolean and onError a String message.
    val listener = object : PlugPagAbortListener {
        override fun onAbortRequested(abortResult: Boolean) {

        }

        override fun onError(errorMessage: String) {

        }
    }

    plugPag.asyncAbort(listener)
}

fun asyncGetLastApprovedTransactionSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Both callbacks carry a PlugPagTransactionResult, so the error path also has a result object
    // to inspect.
    val lastTransactionListener = object : PlugPagLastTransactionListener {
        override fun onRequestedLastTransaction(lastTransactionResult: PlugPagTransactionResult) {

        }

        override fun onError(lastTransactionResult: PlugPagTransactionResult) {

        }
    }

    // Takes only the listener, as the synchronous version takes no arguments.
    plugPag.asyncGetLastApprovedTransaction(lastTransactionListener)
}

fun asyncCalculateInstallmentsSample( context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Two success callbacks exist, one with plain String values and one with PlugPagInstallment
    // entries that include a total amount; this sample handles neither.
    val listener = object : PlugPagInstallmentsListener {
        override fun onCalculateInstallments(installments: Array<out String>) {
            // Return the possible values of installments possible for the amount of R $ 20.00
        }

        override fun onCalculateInstallmentsWithTotalAmount(installmentsWithTotalAmount: Array<out PlugPagInstallment>) {

        }

        override fun onError(errorMessage: String) {

        }
    }

    // The amount is the same String "2000" used by calculateInstallmentsSample.
    plugPag.asyncCalculateInstallments("2000", listener)
}

fun asyncReprintCustomerReceiptSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // The printer listener has success and error callbacks, both receiving a PlugPagPrintResult.
    val listener = object : PlugPagPrinterListener {
        override fun onSuccess(result: PlugPagPrintResult) {

        }

        override fun onError(result: PlugPagPrintResult) {

        }
    }

    // The listener is passed per call here, unlike setPrinterListenerSample, which registers one
    // on the wrapper.
    plugPag.asyncReprintCustomerReceipt(listener)
}

fun asyncReprintEstablishmentReceiptSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    val listener = object : PlugPagPrinterListener {
        override fun onSuccess(result: PlugPagPrintResult) {

        }

        override fun onError(result: PlugPagPrintResult) {

        }
    }

    // Spelled Establishment here but Stablishment in the synchronous reprintStablishmentReceipt.
    plugPag.asyncReprintEstablishmentReceipt(listener)
}

fun asyncWriteNFCSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Both NFC callbacks receive a PlugPagNFCResult.
    val listener = object : PlugPagNFCListener {
        override fun onSuccess(plugPagNFCResult: PlugPagNFCResult) {

        }

        override fun onError(plugPagNFCResult: PlugPagNFCResult) {

        }
    }

    // The card data is built with its no-argument constructor and passed on unchanged.
    val data = PlugPagNearFieldCardData()

    // The write takes the card data first and the listener second.
    plugPag.asyncWriteNFC(data, listener)
}

fun asyncReadNFCSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val listener = object : PlugPagNFCListener {
        override fun onSuccess(plugPagNFCResult: PlugPagNFCResult) {

        }

        override fun onError(plugPagNFCResult: PlugPagNFCResult) {

        }
    }

    // The read also takes a PlugPagNearFieldCardData built with its no-argument constructor.
    val data = PlugPagNearFieldCardData()

    plugPag.asyncReadNFC(data, listener)
}

fun asyncAbortNFCSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Reuses PlugPagAbortListener, the same type as in asyncAbortSample, but the request goes to
    // asyncAbortNFC.
    val listener = object : PlugPagAbortListener {
        override fun onAbortRequested(abortResult: Boolean) {

        }

        override fun onError(errorMessage: String) {

        }
    }

    plugPag.asyncAbortNFC(listener)
}

fun disposeSubscriberSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Called on a newly built wrapper with no arguments.
    plugPag.disposeSubscriber()
}

fun getCardDataSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Reads card data synchronously; the result object is returned directly.
    val cardData = plugPag.getCardData()

    // The card data outcome is read from result but not used.
    cardData.result
}

fun sendReceiptSMSSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // The receipt SMS data pairs a recipient phone number with a transaction code.
    val data = PlugPagReceiptSMSData(
        "Número de telefone do destinatário",
        "Código da transação")
    // A PlugPagException from sending is caught and dropped.
    try {
        plugPag.sendReceiptSMS(data)
    } catch (e: PlugPagException) {

    }
}


fun unbindServiceSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Called on a newly built wrapper with no arguments.
    plugPag.unbindService()
}

fun setEventListenerSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    val listener = object : PlugPagEventListener {
        override fun onEvent(data: PlugPagEventData) {

        }
    }
    // Registers the listener on this wrapper; its onEvent body is empty.
    plugPag.setEventListener(listener)
}

fun setPrinterListenerSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val listener = object : PlugPagPrinterListener {
        override fun onSuccess(result: PlugPagPrintResult) {

        }

        override fun onError(result: PlugPagPrintResult) {

        }
    }

    // Registers the PlugPagPrinterListener type that the async reprint samples pass with each
    // call.
    plugPag.setPrinterListener(listener)
}

fun setPlugPagCustomPrinterLayoutSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Define the customized printer layout
    val layout = PlugPagCustomPrinterLayout(
        "Título",
        "16769024",
        "1",
        "7829368",
        "14761072",
        "1",
        "1",
        "16769024", 10
    )
    // All layout arguments are Strings except the trailing Int 10, and they match the values in
    // the payment samples.
    plugPag.setPlugPagCustomPrinterLayout(layout)
}

fun doEffectuatePreAutoSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Takes the Int 2000, a code, a Boolean and the same two identifier strings that void and
    // pre-auto cancel use.
    val effectuatePreAutoData = PlugPagEffectuatePreAutoData(
        2000,
        "Código da Venda", false, "ID da transação", "Código da transação"
    )

    // The returned transaction result is dispatched like a payment's.
    val transactionResult = plugPag.doEffectuatePreAuto(effectuatePreAutoData)

    // A null code skips the when; codes outside 0 to 4 go to else.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPreAutoCreateAVistaSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // After the 2000 amount comes the 1, 1 pair that the debit payment data has in its third and
    // fourth positions.
    val preAutoData = PlugPagPreAutoData(
            2000,
        1,
        1,
        "Código da Venda", false
    )

    // doPreAutoCreate returns a transaction result handled with the same code dispatch.
    val transactionResult = plugPag.doPreAutoCreate(preAutoData)

    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPreAutoCreateSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The 3, 5 pair matches the third and fourth arguments of the buyer installment payment data.
    val preAutoData = PlugPagPreAutoData(
            2000,
        3,
        5,
        "Código da Venda", false
    )

    // Same call as the AVista pre-auto sample; only the two Ints in the data differ.
    val transactionResult = plugPag.doPreAutoCreate(preAutoData)

    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPreAutoKeyingCreateAVistaSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // PlugPagPreAutoKeyingData goes to the same doPreAutoCreate name, so the overload is chosen by
    // the argument's type.
    val preAutoKeyingData = PlugPagPreAutoKeyingData(
        2000,
        1,
        1,
        "Código da Venda", false
    )

    val transactionResult = plugPag.doPreAutoCreate(preAutoKeyingData)

    // Same dispatch as the other pre-auto samples.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun doPreAutoKeyingCreateSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Keyed pre-auto data with the 3, 5 pair instead of 1, 1.
    val preAutoKeyingData = PlugPagPreAutoKeyingData(
        2000,
        3,
        5,
        "Código da Venda", false
    )

    // Resolves to the keying overload of doPreAutoCreate because of the argument's type.
    val transactionResult = plugPag.doPreAutoCreate(preAutoKeyingData)

    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun getPreAutoDataSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The query data takes the amount and two Ints followed by five Strings describing the card
    // and the transaction.
    val preAutoQueryData = PlugPagPreAutoQueryData(
        2000,
        1,
        1,
        "Número do cartão",
        "Código de segurança (CVV) do cartão",
		          "Data de vencimento do cartão",
        "Data em que a transação foi realizada",
        "Código da transação"
    )

    // The query returns a transaction result whose code is branched on below.
    val transactionResult = plugPag.getPreAutoData(preAutoQueryData)

    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }

}

fun getKeyedInPreAutoData(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Built the same way as in getPreAutoDataSample.
    val preAutoQueryData = PlugPagPreAutoQueryData(
        2000,
        1,
        1,
        "Número do cartão",
        "Código de segurança (CVV) do cartão",
		          "Data de vencimento do cartão",
        "Data em que a transação foi realizada",
        "Código da transação"
    )

    // Same query data as getPreAutoDataSample, passed to getKeyedInPreAutoData instead.
    val transactionResult = plugPag.getKeyedInPreAutoData(preAutoQueryData)

    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }
}

fun getPreAutoListSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The returned object carries both a result code and a transactions collection.
    val queryResult = plugPag.getPreAutoList()

    // takeIf lets only code 0 through, so a null or any other code skips the loop and transactions
    // are read only on success.
    queryResult.result?.takeIf { it ==  0 }?.let {

        // Each transaction's fields are printed with println, one field per line.
        queryResult.transactions.forEach { transaction ->
            println("hostNsu: ${transaction.hostNsu}")

            println("installments: ${transaction.installments}")

            println("date: ${transaction.date}")

            println("time: ${transaction.time}")

            println("transactionCode: ${transaction.transactionCode}")

            println("autoCode: ${transaction.autoCode}")

            println("amount: ${transaction.amount}")

            println("cardBrand: ${transaction.cardBrand}")

            println("transactionId: ${transaction.transactionId}")

        }

    }
}

fun doPreAutoCancelSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Cancellation takes the transaction ID and code directly as Strings rather than a data
    // object.
    val transactionResult = plugPag.doPreAutoCancel(
        "ID da transação",
        "Código da transação"
    )

    // A null code skips the when; codes outside 0 to 4 go to else.
    transactionResult.result?.let { code ->
        when (code) {
            0 -> {
                //Success
            }
            1 -> {
                //Error
            }
            2 -> {
                //Error
            }
            3 -> {
                //Not authorized
            }
            4 -> {
                //Aborted
            }
            else -> {
                //Other
            }
        }
    }

}

fun isServiceBusySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Success, or exception for some reason such as busy service, whether you need to reinitialize and reconfigure it in some cases

    try {
        // The Boolean it returns is discarded; any PlugPagException is caught and dropped.
        plugPag.isServiceBusy()
    } catch (e: PlugPagException) {

    }
}

fun setStyleDataSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Note: The function setStyleData is sync: This is only necessary if
    // some attributes color or logo are changed.
    val styleData = PlugPagStyleData(
            1, 14761072, 14671840, 16769024, 1048576,
            1, 16725388, 7829368, 16777215, 1,
            16725388, 1, 16725388, 16777216
    )

    // Same style values and swallowed exception as in the payment samples, here on their own.
    try {
        plugPag.setStyleData(styleData)
    } catch (e: PlugPagException) {
        //plugpag Error
    }
}

fun doAsyncApduCommandSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Both callbacks receive a PlugPagCmdExchangeResult.
    val listener = object : PlugPagAPDUCmdExchangeListener {
        override fun onSuccess(result: PlugPagCmdExchangeResult) {

        }

        override fun onError(result: PlugPagCmdExchangeResult) {

        }
    }

    val commandExample = ByteArray(0)

    // The command bytes, an Int and the listener are passed together; the outcome reaches
    // onSuccess or onError.
    plugPag.doAsyncApduCommand(commandExample, 5, listener)
}

//region ESDK
fun startOnBoardingSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)
    // Takes no arguments and is the only call in the ESDK region.
    plugPag.startOnBoarding()
}
//endregion

//region eSDK device object

fun getSerialNumberSample(context: Context) {
    val wrapper: IPlugPagWrapper = PlugPag(context)
}

fun getModelSample(context: Context) {
    val wrapper: IPlugPagWrapper = PlugPag(context)
}

//endregion
