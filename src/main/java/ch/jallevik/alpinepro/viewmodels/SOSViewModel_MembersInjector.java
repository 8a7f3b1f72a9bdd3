/*
 * Supplies an SOSViewModel with its SOSApi by setting the api field, from the stored Provider or
 * from a value handed to injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.SOSApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SOSViewModel_MembersInjector implements MembersInjector<SOSViewModel> {
  private final Provider<SOSApi> apiProvider;

  public SOSViewModel_MembersInjector(Provider<SOSApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SOSViewModel> create(Provider<SOSApi> apiProvider) {
    return new SOSViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SOSViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SOSViewModel instance, SOSApi api) {
    // Assigning a null api is not rejected here.
    instance.api = api;
  }
}
