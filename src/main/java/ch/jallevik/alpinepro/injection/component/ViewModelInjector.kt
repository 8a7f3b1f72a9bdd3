/*
 * A singleton-scoped Dagger component builds its object graph from NetworkModule. Each ViewModel
 * passes itself to its matching inject method, and the generated code fills that ViewModel's
 * injected members from the module's bindings. The component must first be created through its
 * Builder, which takes a NetworkModule before build is called.
 */
package ch.jallevik.alpinepro.injection.component

import ch.jallevik.alpinepro.injection.module.NetworkModule
import ch.jallevik.alpinepro.viewmodels.CMapViewModel
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel
import ch.jallevik.alpinepro.viewmodels.LoginViewModel
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
import ch.jallevik.alpinepro.viewmodels.SettingsViewModel
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [NetworkModule::class])
interface ViewModelInjector{

    /**
     * Injects required dependencies into the specified ViewModel.
     * @param viewModel ViewModel in which to inject the dependencies
     */

    fun injectGISMapViewModel(viewModel: GISMapViewModel)
    fun injectCMapViewModel(viewModel: CMapViewModel)
    fun injectLoginViewModel(viewModel: LoginViewModel)
    fun injectTasksManagerViewModel(viewModel: TasksManagerViewModel)
    fun injectTaskViewModel(viewModel: TaskViewModel)
    fun injectFleetLightViewModel(viewModel: FleetLightViewModel)
    fun injectSOSViewModel(viewModel: SOSViewModel)
    fun injectSettingsViewModel(viewModel: SettingsViewModel)

    /**
     * Dagger generates an implementation of this builder. networkModule returns the builder, so
     * the call can be chained before build.
     */
    @Component.Builder
    interface Builder{
        fun build():ViewModelInjector
        fun networkModule(networkModule: NetworkModule): Builder
    }
}
