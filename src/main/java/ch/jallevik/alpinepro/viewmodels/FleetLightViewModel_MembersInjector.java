/*
 * Sets a FleetLightViewModel's api field to a FleetLightApi; injectMembers asks the stored
 * Provider for the value, and injectApi assigns a value the caller supplies.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.FleetLightApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FleetLightViewModel_MembersInjector implements MembersInjector<FleetLightViewModel> {
  private final Provider<FleetLightApi> apiProvider;

  public FleetLightViewModel_MembersInjector(Provider<FleetLightApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<FleetLightViewModel> create(Provider<FleetLightApi> apiProvider) {
    return new FleetLightViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(FleetLightViewModel instance) {
    // get is called on every injection, so the provider alone decides whether instances are
    // shared.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(FleetLightViewModel instance, FleetLightApi api) {
    instance.api = api;
  }
}
