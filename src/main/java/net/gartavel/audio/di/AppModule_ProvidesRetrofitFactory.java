/*
 * Supplies the Retrofit binding. Each get() resolves the OkHttpClient and the Gson from their
 * providers and passes them to AppModule.providesRetrofit, which adds the RxJava2 call adapter and
 * the Gson converter.
 */
package net.gartavel.audio.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppModule_ProvidesRetrofitFactory implements Factory<Retrofit> {
  private final AppModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * Source of the converter's Gson; providesGson builds a new one per call unless the provider
   * caches it.
   */
  private final Provider<Gson> gsonProvider;

  public AppModule_ProvidesRetrofitFactory(
      AppModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Retrofit get() {
    // The client provider is read before the Gson provider, each once per call.
    return providesRetrofit(module, okHttpClientProvider.get(), gsonProvider.get());
  }

  public static AppModule_ProvidesRetrofitFactory create(
      AppModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider) {
    return new AppModule_ProvidesRetrofitFactory(module, okHttpClientProvider, gsonProvider);
  }

  /**
   * Throws NullPointerException with the message below if the module returns null.
   */
  public static Retrofit providesRetrofit(AppModule instance, OkHttpClient httpClient, Gson gson) {
    return Preconditions.checkNotNull(
        instance.providesRetrofit(httpClient, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
