/*
 * Supplies the OkHttpClient binding by calling AppModule.providesOkHttpClient on each get().
 * Without a caching wrapper, each call builds a new client with its own timeouts and interceptor.
 */
package net.gartavel.audio.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppModule_ProvidesOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AppModule module;

  public AppModule_ProvidesOkHttpClientFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return providesOkHttpClient(module);
  }

  public static AppModule_ProvidesOkHttpClientFactory create(AppModule module) {
    return new AppModule_ProvidesOkHttpClientFactory(module);
  }

  /**
   * A null from the module is turned into a NullPointerException.
   */
  public static OkHttpClient providesOkHttpClient(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.providesOkHttpClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
