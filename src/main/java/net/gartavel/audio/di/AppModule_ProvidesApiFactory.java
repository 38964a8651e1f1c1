/*
 * Produces the Api binding. Each get() pulls a Retrofit from its provider and passes it to
 * AppModule.providesApi, and a null result fails at once.
 */
package net.gartavel.audio.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.gartavel.audio.Api;

import retrofit2.Retrofit;

public final class AppModule_ProvidesApiFactory implements Factory<Api> {
  private final AppModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvidesApiFactory(AppModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public Api get() {
    return providesApi(module, retrofitProvider.get());
  }

  public static AppModule_ProvidesApiFactory create(
      AppModule module, Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvidesApiFactory(module, retrofitProvider);
  }

  /**
   * Throws NullPointerException with the given message when the module returns null, because this
   * binding is not marked nullable.
   */
  public static Api providesApi(AppModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(
        instance.providesApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
