/*
 * Adapts the network module's CMapApi provide method to Dagger's Provider interface and takes the
 * Retrofit it needs from an injected provider. get does no caching of its own: each call fetches
 * Retrofit and runs the module method again. The injector therefore wraps this factory in
 * SingleCheck to share one instance.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.CMapApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideCMapApi$app_releaseFactory
    implements Factory<CMapApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideCMapApi$app_releaseFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CMapApi get() {
    return provideInstance(retrofitProvider);
  }

  public static CMapApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideCMapApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideCMapApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideCMapApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * If the module method returns null, this throws a NullPointerException carrying the message
   * below instead of passing null on.
   */
  public static CMapApi proxyProvideCMapApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideCMapApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
