/*
 * Gives each listed view model its dependencies as it is constructed: every instance builds its
 * own injector with the network module, and the init block passes the instance to the injector
 * method for its concrete type.
 */
package ch.jallevik.alpinepro.viewmodels.base

import androidx.lifecycle.ViewModel

import ch.jallevik.alpinepro.injection.component.DaggerViewModelInjector
import ch.jallevik.alpinepro.injection.component.ViewModelInjector
import ch.jallevik.alpinepro.injection.module.NetworkModule
import ch.jallevik.alpinepro.viewmodels.CMapViewModel
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel
import ch.jallevik.alpinepro.viewmodels.LoginViewModel
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
import ch.jallevik.alpinepro.viewmodels.SettingsViewModel
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel

abstract class BaseViewModel: ViewModel() {
    /**
     * Declared above the init block so it is already set when inject runs, because initializers
     * and init blocks run in source order.
     */
    private val injector: ViewModelInjector = DaggerViewModelInjector
            .builder()
            .networkModule(NetworkModule)
            .build()

    init {
        inject()
    }

    /**
     * Runs inside the base constructor, before subclass initializers, so a subclass property with
     * its own initializer would replace an injected value. A subclass not listed matches no branch
     * and gets nothing injected, with no error.
     */
    private fun inject() {
        when(this) {
            is GISMapViewModel -> injector.injectGISMapViewModel(this)
            is CMapViewModel -> injector.injectCMapViewModel(this)
            is LoginViewModel -> injector.injectLoginViewModel(this)
            is TasksManagerViewModel -> injector.injectTasksManagerViewModel(this)
            is TaskViewModel -> injector.injectTaskViewModel(this)
            is SOSViewModel -> injector.injectSOSViewModel(this)
            is FleetLightViewModel -> injector.injectFleetLightViewModel(this)
            is SettingsViewModel -> injector.injectSettingsViewModel(this)
        }
    }
}
