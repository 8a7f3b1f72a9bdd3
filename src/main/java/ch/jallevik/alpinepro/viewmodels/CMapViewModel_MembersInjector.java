/*
 * Fills the api field of a CMapViewModel with a CMapApi, either through injectMembers, which asks
 * its Provider, or by calling the static injectApi directly.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.CMapApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CMapViewModel_MembersInjector implements MembersInjector<CMapViewModel> {
  private final Provider<CMapApi> apiProvider;

  public CMapViewModel_MembersInjector(Provider<CMapApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<CMapViewModel> create(Provider<CMapApi> apiProvider) {
    return new CMapViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(CMapViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  /**
   * Writes the field directly, so api cannot be private in CMapViewModel.
   */
  public static void injectApi(CMapViewModel instance, CMapApi api) {
    instance.api = api;
  }
}
