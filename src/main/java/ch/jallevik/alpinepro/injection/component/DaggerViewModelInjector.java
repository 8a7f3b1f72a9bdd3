/*
 * Supplies the app's view models with Retrofit-backed API clients through Dagger. initialize
 * builds one caching provider per API, and every one of them is fed by the same caching Retrofit
 * provider, so all API objects made by one injector share a single Retrofit instance. Each public
 * inject method hands off to a private helper, which pulls the matching API from its provider and
 * gives it to that view model's members injector. An injector must come from builder or create
 * before any inject call, and each new injector starts with empty caches of its own.
 */
package ch.jallevik.alpinepro.injection.component;

import ch.jallevik.alpinepro.injection.module.NetworkModule;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideCMapApi$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideFleetLightApi$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideLoginApi$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideMapApi$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideRetrofitInterface$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideSOSApi$app_releaseFactory;
import ch.jallevik.alpinepro.injection.module.NetworkModule_ProvideTasksManagerApi$app_releaseFactory;
import ch.jallevik.alpinepro.network.CMapApi;
import ch.jallevik.alpinepro.network.FleetLightApi;
import ch.jallevik.alpinepro.network.GISMapApi;
import ch.jallevik.alpinepro.network.SOSApi;
import ch.jallevik.alpinepro.network.TasksManagerApi;
import ch.jallevik.alpinepro.network.UserApi;
import ch.jallevik.alpinepro.viewmodels.CMapViewModel;
import ch.jallevik.alpinepro.viewmodels.CMapViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel;
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel;
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.LoginViewModel;
import ch.jallevik.alpinepro.viewmodels.LoginViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.SOSViewModel;
import ch.jallevik.alpinepro.viewmodels.SOSViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.SettingsViewModel;
import ch.jallevik.alpinepro.viewmodels.SettingsViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.TaskViewModel;
import ch.jallevik.alpinepro.viewmodels.TaskViewModel_MembersInjector;
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel;
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel_MembersInjector;

import dagger.internal.SingleCheck;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerViewModelInjector implements ViewModelInjector {
  /**
   * Every API provider below reads from this one; it is wrapped in SingleCheck, so the module's
   * Retrofit method runs on the first get and the result is reused after that.
   */
  private Provider<Retrofit> provideRetrofitInterface$app_releaseProvider;

  private Provider<GISMapApi> provideMapApi$app_releaseProvider;

  private Provider<CMapApi> provideCMapApi$app_releaseProvider;

  /**
   * Both LoginViewModel and SettingsViewModel draw from this provider, so within one injector they
   * receive the same UserApi object.
   */
  private Provider<UserApi> provideLoginApi$app_releaseProvider;

  /**
   * Both TasksManagerViewModel and TaskViewModel draw from this provider, so they share one
   * TasksManagerApi object.
   */
  private Provider<TasksManagerApi> provideTasksManagerApi$app_releaseProvider;

  private Provider<SOSApi> provideSOSApi$app_releaseProvider;

  private Provider<FleetLightApi> provideFleetLightApi$app_releaseProvider;

  private DaggerViewModelInjector(Builder builder) {
    initialize(builder);
  }

  public static ViewModelInjector.Builder builder() {
    return new Builder();
  }

  /**
   * Works like builder().build(); no module object is needed, because the factories call the
   * network module's provide methods statically.
   */
  public static ViewModelInjector create() {
    return new Builder().build();
  }

  /**
   * Order matters: the Retrofit provider is assigned first because each API factory captures it
   * when created. If it were assigned later, the factories would hold null and throw a
   * NullPointerException on their first get. No network object is built here; the SingleCheck
   * wrappers delay every provide call until its first get.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideRetrofitInterface$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideRetrofitInterface$app_releaseFactory.create());

    this.provideMapApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideMapApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));

    this.provideCMapApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideCMapApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));

    this.provideLoginApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideLoginApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));

    this.provideTasksManagerApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideTasksManagerApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));

    this.provideSOSApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideSOSApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));

    this.provideFleetLightApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideFleetLightApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));
  }

  /**
   * The public overrides only delegate; the private helpers return the instance they filled, and
   * these void methods drop it.
   */
  @Override
  public void injectGISMapViewModel(GISMapViewModel gisMapViewModel) {
    injectGISMapViewModel2(gisMapViewModel);
  }

  @Override
  public void injectCMapViewModel(CMapViewModel cMapViewModel) {
    injectCMapViewModel2(cMapViewModel);
  }

  @Override
  public void injectLoginViewModel(LoginViewModel loginViewModel) {
    injectLoginViewModel2(loginViewModel);
  }

  @Override
  public void injectTasksManagerViewModel(TasksManagerViewModel tasksManagerViewModel) {
    injectTasksManagerViewModel2(tasksManagerViewModel);
  }

  @Override
  public void injectTaskViewModel(TaskViewModel taskViewModel) {
    injectTaskViewModel2(taskViewModel);
  }

  @Override
  public void injectSOSViewModel(SOSViewModel sosViewModel) {
    injectSOSViewModel2(sosViewModel);
  }

  @Override
  public void injectFleetLightViewModel(FleetLightViewModel fleetLightViewModel) {
    injectFleetLightViewModel2(fleetLightViewModel);
  }

  @Override
  public void injectSettingsViewModel(SettingsViewModel settingsViewModel) {
    injectSettingsViewModel2(settingsViewModel);
  }

  /**
   * Calling get here rather than in initialize means the first injected view model triggers
   * construction of Retrofit and this API, and later injections reuse the cached objects.
   */
  private GISMapViewModel injectGISMapViewModel2(GISMapViewModel instance) {
    GISMapViewModel_MembersInjector.injectApi(instance, provideMapApi$app_releaseProvider.get());
    return instance;
  }

  private CMapViewModel injectCMapViewModel2(CMapViewModel instance) {
    CMapViewModel_MembersInjector.injectApi(instance, provideCMapApi$app_releaseProvider.get());
    return instance;
  }

  private LoginViewModel injectLoginViewModel2(LoginViewModel instance) {
    LoginViewModel_MembersInjector.injectApi(instance, provideLoginApi$app_releaseProvider.get());
    return instance;
  }

  private TasksManagerViewModel injectTasksManagerViewModel2(TasksManagerViewModel instance) {
    TasksManagerViewModel_MembersInjector.injectApi(
        instance, provideTasksManagerApi$app_releaseProvider.get());
    return instance;
  }

  /**
   * Uses the same TasksManagerApi provider as TasksManagerViewModel, so both view models hold one
   * shared client.
   */
  private TaskViewModel injectTaskViewModel2(TaskViewModel instance) {
    TaskViewModel_MembersInjector.injectApi(
        instance, provideTasksManagerApi$app_releaseProvider.get());
    return instance;
  }

  private SOSViewModel injectSOSViewModel2(SOSViewModel instance) {
    SOSViewModel_MembersInjector.injectApi(instance, provideSOSApi$app_releaseProvider.get());
    return instance;
  }

  private FleetLightViewModel injectFleetLightViewModel2(FleetLightViewModel instance) {
    FleetLightViewModel_MembersInjector.injectApi(
        instance, provideFleetLightApi$app_releaseProvider.get());
    return instance;
  }

  private SettingsViewModel injectSettingsViewModel2(SettingsViewModel instance) {
    // Uses the UserApi provider that LoginViewModel also uses, not a provider of its own.
    SettingsViewModel_MembersInjector.injectApi(instance, provideLoginApi$app_releaseProvider.get());
    return instance;
  }

  /**
   * Keeps no fields, so build always produces an injector wired only from the static factories.
   */
  private static final class Builder implements ViewModelInjector.Builder {

    private Builder() {}

    @Override
    public ViewModelInjector build() {
      return new DaggerViewModelInjector(this);
    }

    /**
     * Returns this builder so calls can be chained before build; the module passed in is not
     * stored.
     */
    @Override
    public Builder networkModule(NetworkModule networkModule) {
      return this;
    }
  }
}
