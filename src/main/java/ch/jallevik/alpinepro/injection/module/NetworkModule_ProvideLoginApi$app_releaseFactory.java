/*
 * Wraps the network module's login provide method, which returns a UserApi, as a Dagger factory
 * that depends on a Retrofit provider. get takes a fresh value from that provider on every call
 * and hands it to the module method. It keeps nothing between calls, so any reuse comes from the
 * wrapper the injector adds.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.UserApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideLoginApi$app_releaseFactory implements Factory<UserApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideLoginApi$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UserApi get() {
    return provideInstance(retrofitProvider);
  }

  public static UserApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideLoginApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideLoginApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideLoginApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * Raises a NullPointerException with the message below if the module method returns null.
   */
  public static UserApi proxyProvideLoginApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideLoginApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
