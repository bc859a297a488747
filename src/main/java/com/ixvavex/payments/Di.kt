/*
 * Wires the payment library's dependencies with Koin, using the constant names as qualifiers, the
 * property getters to choose server addresses and the module builders to bind storage,
 * repositories, device helpers and two HTTP servers. An application calls initPayment to start
 * Koin with all four modules, or initPaymentSupportKoin to add the same modules to a Koin instance
 * it already started. The server module maps a PaymentEnvironment to a base URL and a gateway URL,
 * and each PaymentServer resolves its URL by qualifier from that same module.
 */
package com.ixvavex.payments

import android.app.Application
import android.content.Context
import com.ixvavex.network.ClipServer
import com.ixvavex.payments.history.data.repository.HistoryRepository
import com.ixvavex.payments.history.data.source.HistoryDataSource
import com.ixvavex.payments.history.service.HistoryServiceDataSource
import com.ixvavex.payments.managers.DeviceManager
import com.ixvavex.payments.managers.GsonManager
import com.ixvavex.payments.remotepayment.data.repository.RemotePaymentRepository
import com.ixvavex.payments.remotepayment.data.source.RemotePaymentDataSource
import com.ixvavex.payments.remotepayment.service.RemotePaymentServiceDataSource
import com.ixvavex.payments.services.BasicClientInfoBuilder
import com.ixvavex.payments.services.ClientInfoBuilder
import com.ixvavex.payments.services.PaymentServer
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.storage.MerchantDeviceDB
import com.ixvavex.payments.storage.TransactionDB
import com.ixvavex.payments.storage.VendorDB
import com.ixvavex.payments.terminal.PaymentEnvironment
import com.ixvavex.storage.ClipPrefs
import com.ixvavex.storage.ClipPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.qualifier.named
import org.koin.dsl.module

//data
const val LOCAL_DATA_BASE_NAME = "com.ixvavex.terminal.db"
/**
 * Qualifier under which the database file name itself is bound.
 */
const val LOCAL_DATA_BASE = "local-terminal-data-base"

//servers
const val BASE_SERVER = "clip-terminal-terminal-retrofit-server"
/**
 * The *_SERVER names select a ClipServer binding, and the *_URL names select the String address
 * that server is built from.
 */
const val BASE_URL = "clip-terminal-base-url"
const val GATEWAY_SERVER = "clip-payment-gateway-server"
const val GATEWAY_URL = "clip-terminal-gateway-url"

// The system property ixvavex.server.url, when set, points every environment at that server instead.
val debug get() = System.getProperty("ixvavex.server.url", "https://apinewdev.paymentsvc.example")
val staging get() = System.getProperty("ixvavex.server.url", "https://stageapi.paymentsvc.example")
val production get() = System.getProperty("ixvavex.server.url", "https://api.paymentsvc.example")

val gw_debug get() = System.getProperty("ixvavex.server.url")?.let { "$it/" } ?: "https://testapi-gw.paymentsvc.example/"
val gw_staging get() = System.getProperty("ixvavex.server.url")?.let { "$it/" } ?: "https://stageapi-gw.paymentsvc.example/"
val gw_production get() = System.getProperty("ixvavex.server.url")?.let { "$it/" } ?: "https://api-gw.paymentsvc.example/"

/**
 * All three stores share one ClipPreferences instance opened under LOCAL_DATA_BASE_NAME, so they
 * read and write the same backing store.
 */
val dataBase = module {
    single(named(LOCAL_DATA_BASE)) { LOCAL_DATA_BASE_NAME }
    single<ClipPreferences> {
        ClipPrefs(androidContext(), LOCAL_DATA_BASE_NAME)
    }
    single { MerchantDeviceDB(get<ClipPreferences>()) }
    single { TransactionDB(get<ClipPreferences>()) }
    single { VendorDB(get<ClipPreferences>()) }
}

/**
 * Each repository receives its data source through the interface binding, so replacing a source
 * means changing only that binding.
 */
val appModule = module {
    single<HistoryDataSource> {
        HistoryServiceDataSource()
    }
    single {
        HistoryRepository(get<HistoryDataSource>())
    }

    single<RemotePaymentDataSource> {
        RemotePaymentServiceDataSource()
    }
    single {
        RemotePaymentRepository(get<RemotePaymentDataSource>())
    }
}

/**
 * Koin can be started only once per process, so a host app that already starts Koin must call
 * initPaymentSupportKoin instead.
 */
fun Application.initPayment(environment: PaymentEnvironment) {
    startKoin {
        androidLogger(Level.ERROR)
        androidContext(this@initPayment)
        modules(
            listOf(
                server(environment),
                device(this@initPayment),
                dataBase,
                appModule
            )
        )
    }
}

/**
 * Registers no Android context, so androidContext() in dataBase resolves only if the host's own
 * Koin setup supplied one.
 */
fun Application.initPaymentSupportKoin(environment: PaymentEnvironment) {
    loadKoinModules(
        listOf(
            server(environment),
            device(this),
            dataBase,
            appModule
        )
    )
}

/**
 * DeviceManager keeps the context passed here rather than the one Koin holds.
 */
fun device(context: Context) = module {
    single { DeviceManager(context) }
    single<ClientInfoBuilder> { BasicClientInfoBuilder() }
}

/**
 * Both when expressions must cover every PaymentEnvironment value to compile, so both URL bindings
 * resolve for any environment.
 */
fun server(environment: PaymentEnvironment) = module {
    single<String>(named(BASE_URL)) {
        when (environment) {
            PaymentEnvironment.DEBUG -> debug
            PaymentEnvironment.STAGING -> staging
            PaymentEnvironment.PRODUCTION -> production
        }
    }

    single<String>(named(GATEWAY_URL)) {
        when (environment) {
            PaymentEnvironment.DEBUG -> gw_debug
            PaymentEnvironment.STAGING -> gw_staging
            PaymentEnvironment.PRODUCTION -> gw_production
        }
    }

    // isDebug is true for DEBUG and STAGING and false only for PRODUCTION.
    single<ClipServer<PaymentService>>(named(BASE_SERVER)) {
        PaymentServer(
            mainURL = get(named(BASE_URL)),
            converters = GsonManager.gsonConverterFactoryList,
            isDebug = environment != PaymentEnvironment.PRODUCTION
        )
    }

    // Built like the base server, differing only in the qualifier of the URL it reads.
    single<ClipServer<PaymentService>>(named(GATEWAY_SERVER)) {
        PaymentServer(
            mainURL = get(named(GATEWAY_URL)),
            converters = GsonManager.gsonConverterFactoryList,
            isDebug = environment != PaymentEnvironment.PRODUCTION
        )
    }
}
