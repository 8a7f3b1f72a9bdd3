/*
 * Gives a GISMapViewModel its GISMapApi by assigning the api field, using a value from the stored
 * Provider in injectMembers or a value passed to injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.GISMapApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GISMapViewModel_MembersInjector implements MembersInjector<GISMapViewModel> {
  private final Provider<GISMapApi> apiProvider;

  public GISMapViewModel_MembersInjector(Provider<GISMapApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<GISMapViewModel> create(Provider<GISMapApi> apiProvider) {
    return new GISMapViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(GISMapViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(GISMapViewModel instance, GISMapApi api) {
    // Direct field access means api must be visible from this package.
    instance.api = api;
  }
}
