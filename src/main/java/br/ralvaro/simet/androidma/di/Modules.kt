/*
 * Declares the Koin dependency graph: screen view models, shared repositories, the app database
 * with its report DAO, and a Retrofit-built service client. Each get() asks Koin for the
 * definition matching that constructor parameter's type, so view models pull in repositories and
 * repositories pull in the DAO or service declared further down. Order inside the module does not
 * matter, because instances are resolved only when first requested. The module must be loaded into
 * Koin before any of these types is injected.
 */
package br.ralvaro.simet.androidma.di

import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.SimetDatabase
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.repository.AgentRegistryRepository
import br.ralvaro.simet.androidma.repository.ServerMonitorRepository
import br.ralvaro.simet.androidma.repository.ServiceListRepository
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.TestListRepository
import br.ralvaro.simet.androidma.repository.TestRepository
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository
import br.ralvaro.simet.androidma.services.ServiceListService
import br.ralvaro.simet.androidma.viewmodel.EulaAcceptanceViewModel
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel
import br.ralvaro.simet.androidma.viewmodel.SplashViewModel
import br.ralvaro.simet.androidma.viewmodel.TestResultViewModel
import br.ralvaro.simet.androidma.viewmodel.TestRunnerViewModel
import br.ralvaro.simet.androidma.viewmodel.TestSetupViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxDetailViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxEngineStatusViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxLanConfigViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxListViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxPasswordChangeViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxTestResultViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxTestRunnerViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxWanConfigViewModel
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxWlanConfigViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * With override = true, a definition for a type that is already registered replaces the earlier
 * one instead of making Koin reject the duplicate.
 */
val applicationModule = module(override = true) {

    // viewModel definitions go through the Android ViewModel machinery, so each owning screen
    // keeps one instance across configuration changes, whereas the single definitions below are
    // shared app-wide.
    viewModel { TestRunnerViewModel(get(), get(), get(), get()) }

    viewModel { TestSetupViewModel(get(), get(), get()) }

    viewModel { MainNavigationViewModel(get(), get()) }

    viewModel { TestResultViewModel(get(), get()) }

    viewModel { SplashViewModel() }

    viewModel { EulaAcceptanceViewModel() }

    viewModel { SimetBoxListViewModel(get()) }

    viewModel { SimetBoxDetailViewModel(get()) }

    viewModel { SimetBoxLanConfigViewModel(get()) }

    viewModel { SimetBoxWlanConfigViewModel(get()) }

    viewModel { SimetBoxTestRunnerViewModel(get(), get(), get(), get(), get()) }

    viewModel { SimetBoxTestResultViewModel(get(), get()) }
    
    viewModel { SimetBoxWanConfigViewModel(get()) }

    viewModel { SimetBoxPasswordChangeViewModel(get()) }

    viewModel { SimetBoxEngineStatusViewModel(get()) }

    single { ServiceListRepository(get()) }

    single { AgentRegistryRepository() }

    single { ServerMonitorRepository() }

    single { TestRepository(get()) }

    single { TestListRepository(get()) }

    single { TestSelectorRepository() }

    single { SimetboxRepository() }

    // Built on first request, so SimetApplication.instance must already be set by then; every
    // later injection reuses this one database.
    single { SimetDatabase.buildDatabase(SimetApplication.instance) }

    // Taken from the shared database singleton, so every consumer of the DAO works against the
    // same database instance.
    single { get<SimetDatabase>().testReportDao() }

    // The service interface is turned into an implementation once, and JSON bodies are mapped
    // through Gson by the converter factory.
    single {
        val retrofit = Retrofit.Builder()
        retrofit.baseUrl(" https://service.netprobe.example/")
        retrofit.addConverterFactory(GsonConverterFactory.create())
        val client = retrofit.build()
        return@single client.create(ServiceListService::class.java)
    }
}
