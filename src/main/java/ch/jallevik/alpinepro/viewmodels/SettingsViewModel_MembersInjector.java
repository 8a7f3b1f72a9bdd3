/*
 * Puts a UserApi into a SettingsViewModel's api field, either from the stored Provider through
 * injectMembers or directly through the static injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.UserApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsViewModel_MembersInjector implements MembersInjector<SettingsViewModel> {
  private final Provider<UserApi> apiProvider;

  public SettingsViewModel_MembersInjector(Provider<UserApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SettingsViewModel> create(Provider<UserApi> apiProvider) {
    return new SettingsViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SettingsViewModel instance) {
    // A fresh get on every injection lets the provider decide whether instances are shared.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SettingsViewModel instance, UserApi api) {
    instance.api = api;
  }
}
