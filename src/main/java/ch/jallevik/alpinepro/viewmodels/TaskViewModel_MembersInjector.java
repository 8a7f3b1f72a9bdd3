/*
 * Sets a TaskViewModel's api field to a TasksManagerApi, getting it from the Provider kept since
 * construction or taking it as an argument to injectApi.
 */
package ch.jallevik.alpinepro.viewmodels;

import ch.jallevik.alpinepro.network.TasksManagerApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TaskViewModel_MembersInjector implements MembersInjector<TaskViewModel> {
  private final Provider<TasksManagerApi> apiProvider;

  public TaskViewModel_MembersInjector(Provider<TasksManagerApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<TaskViewModel> create(Provider<TasksManagerApi> apiProvider) {
    return new TaskViewModel_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(TaskViewModel instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(TaskViewModel instance, TasksManagerApi api) {
    // The field is written directly, so it cannot be private in TaskViewModel.
    instance.api = api;
  }
}
