/*
 * Turns the network module's FleetLightApi provide method into a Dagger factory and takes the
 * Retrofit it needs from a provider passed in at creation. Each get asks that provider for
 * Retrofit and then calls the module method, so repeated calls on this factory alone build new
 * clients. One shared object exists only because the injector caches it.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.FleetLightApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideFleetLightApi$app_releaseFactory
    implements Factory<FleetLightApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideFleetLightApi$app_releaseFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FleetLightApi get() {
    return provideInstance(retrofitProvider);
  }

  public static FleetLightApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideFleetLightApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideFleetLightApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideFleetLightApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * A null returned from the module method is turned into a NullPointerException with the message
   * below.
   */
  public static FleetLightApi proxyProvideFleetLightApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideFleetLightApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
