/*
 * Produces the AudioDataSource binding by calling AppModule.providesAudioDataSource on each get().
 * The component wraps this factory in DoubleCheck, so the module method runs once.
 */
package net.gartavel.audio.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.gartavel.audio.media.AudioDataSource;

public final class AppModule_ProvidesAudioDataSourceFactory implements Factory<AudioDataSource> {
  private final AppModule module;

  public AppModule_ProvidesAudioDataSourceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public AudioDataSource get() {
    return providesAudioDataSource(module);
  }

  public static AppModule_ProvidesAudioDataSourceFactory create(AppModule module) {
    return new AppModule_ProvidesAudioDataSourceFactory(module);
  }

  /**
   * A null from the module becomes a NullPointerException here instead of reaching injected
   * fields.
   */
  public static AudioDataSource providesAudioDataSource(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.providesAudioDataSource(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
