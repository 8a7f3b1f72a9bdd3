/*
 * Assigns a UserApi to a LoginViewModel's api field, taken from the Provider passed at
 * construction or passed straight to the static injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.UserApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginViewModel_MembersInjector implements MembersInjector<LoginViewModel> {
  private final Provider<UserApi> apiProvider;

  public LoginViewModel_MembersInjector(Provider<UserApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<LoginViewModel> create(Provider<UserApi> apiProvider) {
    return new LoginViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(LoginViewModel instance) {
    // The provider is asked again on each call to injectMembers.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(LoginViewModel instance, UserApi api) {
    instance.api = api;
  }
}
