/*
 * Supplies the ExoPlayer binding by resolving a Context and calling AppModule.providesPlayer,
 * which returns an AudioFocusPlayer around a new SimpleExoPlayer.
 */
package net.gartavel.audio.di;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidesPlayerFactory implements Factory<ExoPlayer> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvidesPlayerFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ExoPlayer get() {
    // Without a caching wrapper, each get() would create a separate player, so the component
    // relies on caching to share one.
    return providesPlayer(module, contextProvider.get());
  }

  public static AppModule_ProvidesPlayerFactory create(
      AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvidesPlayerFactory(module, contextProvider);
  }

  /**
   * Rejects a null player with a NullPointerException.
   */
  public static ExoPlayer providesPlayer(AppModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.providesPlayer(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
