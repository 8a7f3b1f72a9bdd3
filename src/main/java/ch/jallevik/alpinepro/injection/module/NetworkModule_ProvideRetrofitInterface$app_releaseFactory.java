/*
 * Exposes the network module's Retrofit provide method as a Dagger factory with no dependencies,
 * so a single static object serves every caller. Each get calls the module method again; the one
 * shared Retrofit comes from the caching wrapper the injector puts around this factory.
 */
package ch.jallevik.alpinepro.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitInterface$app_releaseFactory
    implements Factory<Retrofit> {
  /**
   * The factory holds no state, so create hands out this one object instead of allocating a new
   * one.
   */
  private static final NetworkModule_ProvideRetrofitInterface$app_releaseFactory INSTANCE =
      new NetworkModule_ProvideRetrofitInterface$app_releaseFactory();

  @Override
  public Retrofit get() {
    return provideInstance();
  }

  public static Retrofit provideInstance() {
    return proxyProvideRetrofitInterface$app_release();
  }

  public static NetworkModule_ProvideRetrofitInterface$app_releaseFactory create() {
    return INSTANCE;
  }

  /**
   * A null from the module method becomes a NullPointerException with the message below.
   */
  public static Retrofit proxyProvideRetrofitInterface$app_release() {
    return Preconditions.checkNotNull(
        NetworkModule.provideRetrofitInterface$app_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
