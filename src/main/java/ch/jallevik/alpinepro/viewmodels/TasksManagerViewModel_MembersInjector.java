/*
 * Fills a TasksManagerViewModel's api field with a TasksManagerApi, taken from the stored Provider
 * in injectMembers or given by the caller to injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.TasksManagerApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TasksManagerViewModel_MembersInjector implements MembersInjector<TasksManagerViewModel> {
  private final Provider<TasksManagerApi> apiProvider;

  public TasksManagerViewModel_MembersInjector(Provider<TasksManagerApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<TasksManagerViewModel> create(
      Provider<TasksManagerApi> apiProvider) {
    return new TasksManagerViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(TasksManagerViewModel instance) {
    // Each call asks the provider again, so repeated injection may assign a different instance,
    // depending on that provider.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(TasksManagerViewModel instance, TasksManagerApi api) {
    instance.api = api;
  }
}
