/*
 * Wires the authentication dependencies into Koin as singletons, each built the first time it is
 * requested. appModule chooses a base URL for the given environment and builds the named server
 * and an encrypted preference store. The other modules build on it: each use case gets a
 * repository, each repository gets a data source, and each data source gets the shared server.
 * Call initAuthentication when the app has no Koin yet, and initAuthenticationSupportKoin when
 * Koin is already running, because startKoin cannot be called a second time.
 */
package com.ixvavex.authentication

import android.app.Application
import com.ixvavex.authentication.client.database.UserDataBase
import com.ixvavex.authentication.client.services.LoginServiceDataSource
import com.ixvavex.authentication.client.services.Endpoint
import com.ixvavex.authentication.client.services.LogoutServiceDataSource
import com.ixvavex.authentication.client.services.RefreshTokenServiceDataSource
import com.ixvavex.authentication.client.services.RetrofitServer
import com.ixvavex.authentication.data.repository.LoginRepository
import com.ixvavex.authentication.data.repository.LogoutRepository
import com.ixvavex.authentication.data.repository.RefreshTokenRepository
import com.ixvavex.authentication.data.source.LoginDataSource
import com.ixvavex.authentication.data.source.LogoutDataSource
import com.ixvavex.authentication.data.source.RefreshTokenDatSource
import com.ixvavex.authentication.domain.User
import com.ixvavex.authentication.usecases.LoginUseCase
import com.ixvavex.authentication.usecases.LogoutUseCase
import com.ixvavex.authentication.usecases.RefreshTokenUseCase
import com.ixvavex.common.adapters.GsonAdapters
import com.ixvavex.network.ClipServer
import com.ixvavex.storage.ClipPrefs
import com.ixvavex.storage.ClipPreferences
import com.ixvavex.storage.config.EncryptedMode
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.collections.listOf
import kotlin.collections.mutableListOf

/**
 * These qualifier names keep these bindings apart from others of the same type in a shared Koin
 * graph, while AUTH_LOCAL_DATA_BASE_NAME is the name handed to the preference store.
 */
const val AUTH_BASE_SERVER = "auth_base_server"
const val AUTH_STORAGE_SOURCE = "auth_storage_source"
const val AUTH_BASE_URL = "clip-auth-base-url"
const val AUTH_LOCAL_DATA_BASE_NAME = "com.ixvavex.authentication.userToken"

/**
 * Starts a new Koin application that logs only errors, uses this Application as the Android
 * context, and loads all five modules.
 */
fun Application.initAuthentication(environment: AuthEnvironment) {
    startKoin {
        androidLogger(Level.ERROR)
        androidContext(this@initAuthentication)
        modules(listOf(
            appModule(environment),
            getDataBase(),
            getServices(),
            getRepositories(),
            getUseCases()
        ))
    }
}

/**
 * Adds the same modules to a Koin instance that is already running, so androidContext() in
 * appModule relies on the host app having set the context.
 */
fun Application.initAuthenticationSupportKoin(environment: AuthEnvironment) {
    loadKoinModules(listOf(
        appModule(environment),
        dataBase,
        services,
        repositories,
        useCases
    ))
}

fun appModule(environment: AuthEnvironment) = module {
    // Example: with STAGING and no system property set, this resolves to the staging URL returned
    // by getStaging.
    single(named(AUTH_BASE_URL)) {
        when(environment) {
            AuthEnvironment.DEBUG ->{ getDebug() }
            AuthEnvironment.STAGING ->{ getStaging() }
            AuthEnvironment.PRODUCTION ->{ getProduction() }
        }
    }
    // The third argument is false only for PRODUCTION and true for DEBUG and STAGING.
    single<ClipServer<Endpoint>>(named(AUTH_BASE_SERVER)) { RetrofitServer(get(named(AUTH_BASE_URL)),listOf(GsonConverterFactory.create()), (environment!=AuthEnvironment.PRODUCTION))  }
    single<ClipPreferences>(named(AUTH_STORAGE_SOURCE)){
        // Uses AES_CBC encryption and registers a GsonAdapters adapter for the User type.
        ClipPrefs(
            androidContext(),
            AUTH_LOCAL_DATA_BASE_NAME
        ) {
            encryptedMode = EncryptedMode.AES_CBC
            typeAdapters = mutableListOf(
                Pair(User::class.java, GsonAdapters(User::class.java))
            )
        }
    }
}

private val dataBase = module{
    // Resolves the named preference store, so appModule must be loaded along with this module.
    single {
        UserDataBase(get(named(AUTH_STORAGE_SOURCE)))
    }
}

private val services = module{
    single<LoginDataSource> { LoginServiceDataSource(get(named(AUTH_BASE_SERVER)))  }
    single<LogoutDataSource> { LogoutServiceDataSource(get(named(AUTH_BASE_SERVER)))  }
    single<RefreshTokenDatSource> { RefreshTokenServiceDataSource(get(named(AUTH_BASE_SERVER))) }
}

private val repositories = module{
    // Each get() here resolves by type with no qualifier, so only one binding of the needed type
    // may exist in the graph.
    single { LoginRepository(get())  }
    single { LogoutRepository(get())  }
    single { RefreshTokenRepository(get())  }
}

private val useCases = module {
    single {  LoginUseCase(get())  }
    single {  LogoutUseCase(get())  }
    single {  RefreshTokenUseCase(get())  }
}

/**
 * Exposes the private modules to callers that build their own module list.
 */
fun getDataBase()= dataBase
fun getServices()= services
fun getRepositories() = repositories
fun getUseCases()= useCases
// The system property ixvavex.server.url, when set, points every environment at that server instead.
fun getDebug()=System.getProperty("ixvavex.server.url", "https://api-dev.service.example")
/**
 * Uses the same property override as getDebug, and falls back to the staging URL when the property
 * is unset.
 */
fun getStaging()=System.getProperty("ixvavex.server.url", "https://api-staging.service.example")
fun getProduction()=System.getProperty("ixvavex.server.url", "https://api.service.example")
