/*
 * Supplies the Gson binding by passing each get() to AppModule.providesGson, which creates a new
 * default Gson on every call.
 */
package net.gartavel.audio.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesGsonFactory implements Factory<Gson> {
  private final AppModule module;

  public AppModule_ProvidesGsonFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return providesGson(module);
  }

  public static AppModule_ProvidesGsonFactory create(AppModule module) {
    return new AppModule_ProvidesGsonFactory(module);
  }

  /**
   * A null from the module raises NullPointerException with the message below.
   */
  public static Gson providesGson(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.providesGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
