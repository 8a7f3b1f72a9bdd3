/*
 * Adapts the network module's SOSApi provide method into a Dagger factory that reads Retrofit from
 * a provider passed to its constructor. get runs provideInstance, which fetches Retrofit and calls
 * the module method on every invocation. This factory caches nothing; the injector's SingleCheck
 * wrapper keeps the one instance it shares.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.SOSApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideSOSApi$app_releaseFactory implements Factory<SOSApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideSOSApi$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SOSApi get() {
    return provideInstance(retrofitProvider);
  }

  public static SOSApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideSOSApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideSOSApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideSOSApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * Throws a NullPointerException with the message below if the module method returns null.
   */
  public static SOSApi proxyProvideSOSApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideSOSApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
