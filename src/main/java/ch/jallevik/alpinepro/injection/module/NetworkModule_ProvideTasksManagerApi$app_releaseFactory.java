/*
 * Turns the network module's TasksManagerApi provide method into a Dagger factory that takes its
 * Retrofit from an injected provider. Each get fetches Retrofit again and calls the module method.
 * Within the injector, SingleCheck caches the result, and that single object is injected into both
 * the task list and single-task view models.
 */
package ch.jallevik.alpinepro.injection.module;

import ch.jallevik.alpinepro.network.TasksManagerApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideTasksManagerApi$app_releaseFactory
    implements Factory<TasksManagerApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideTasksManagerApi$app_releaseFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TasksManagerApi get() {
    return provideInstance(retrofitProvider);
  }

  public static TasksManagerApi provideInstance(Provider<Retrofit> retrofitProvider) {
    return proxyProvideTasksManagerApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideTasksManagerApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideTasksManagerApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * A null returned by the module method raises a NullPointerException with the message below
   * instead of being returned.
   */
  public static TasksManagerApi proxyProvideTasksManagerApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideTasksManagerApi$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
