/*
 * Exposes the network module's GISMapApi provide method as a Dagger factory that is given a
 * Retrofit provider at creation. Each get pulls Retrofit from that provider and runs the module
 * method, keeping no result. The injector's SingleCheck wrapper is what makes later calls return
 * the same GISMapApi.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.GISMapApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideMapApi$app_releaseFactory implements Factory<GISMapApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMapApi$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public GISMapApi get() {
    return provideInstance(retrofitProvider);
  }

  public static GISMapApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideMapApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMapApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMapApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * If the module method returns null, this throws a NullPointerException with the message below
   * instead of returning it.
   */
  public static GISMapApi proxyProvideMapApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideMapApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
