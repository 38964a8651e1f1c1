/*
 * Supplies MyPlaybackPreparer by resolving its three inputs, a Context, the ExoPlayer and the
 * AudioDataSource, from providers and handing them to AppModule.providesPlaybackPreparer. On a
 * first get() the providers may build the player, and the context it depends on, before the
 * preparer exists.
 */
package net.gartavel.audio.di;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.MyPlaybackPreparer;

public final class AppModule_ProvidesPlaybackPreparerFactory implements Factory<MyPlaybackPreparer> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  /**
   * Must yield the same player that MusicService receives; that holds only when the component
   * wraps this provider so the player is built once.
   */
  private final Provider<ExoPlayer> exoPlayerProvider;

  private final Provider<AudioDataSource> audioDataSourceProvider;

  public AppModule_ProvidesPlaybackPreparerFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<ExoPlayer> exoPlayerProvider,
      Provider<AudioDataSource> audioDataSourceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.exoPlayerProvider = exoPlayerProvider;
    this.audioDataSourceProvider = audioDataSourceProvider;
  }

  @Override
  public MyPlaybackPreparer get() {
    // Arguments are evaluated left to right, so the context is requested before the player, which
    // also needs it.
    return providesPlaybackPreparer(
        module, contextProvider.get(), exoPlayerProvider.get(), audioDataSourceProvider.get());
  }

  public static AppModule_ProvidesPlaybackPreparerFactory create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<ExoPlayer> exoPlayerProvider,
      Provider<AudioDataSource> audioDataSourceProvider) {
    return new AppModule_ProvidesPlaybackPreparerFactory(
        module, contextProvider, exoPlayerProvider, audioDataSourceProvider);
  }

  /**
   * A null preparer from the module becomes a NullPointerException with the message below.
   */
  public static MyPlaybackPreparer providesPlaybackPreparer(
      AppModule instance, Context context, ExoPlayer player, AudioDataSource dataSource) {
    return Preconditions.checkNotNull(
        instance.providesPlaybackPreparer(context, player, dataSource),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
