/*
 * Dagger member injector that fills MusicService's two @Inject fields from providers.
 * injectMembers asks each provider for a value and assigns it, ExoPlayer first and then
 * MyPlaybackPreparer. The static inject methods let a caller assign a single field directly. The
 * fields are package-private, which is why this class sits in the same package.
 */
package net.gartavel.audio.media;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MusicService_MembersInjector implements MembersInjector<MusicService> {
  private final Provider<ExoPlayer> exoPlayerProvider;

  private final Provider<MyPlaybackPreparer> playbackPreparerProvider;

  public MusicService_MembersInjector(
      Provider<ExoPlayer> exoPlayerProvider,
      Provider<MyPlaybackPreparer> playbackPreparerProvider) {
    this.exoPlayerProvider = exoPlayerProvider;
    this.playbackPreparerProvider = playbackPreparerProvider;
  }

  public static MembersInjector<MusicService> create(
      Provider<ExoPlayer> exoPlayerProvider,
      Provider<MyPlaybackPreparer> playbackPreparerProvider) {
    return new MusicService_MembersInjector(exoPlayerProvider, playbackPreparerProvider);
  }

  @Override
  public void injectMembers(MusicService instance) {
    // Each call takes a value from its provider; whether that value is a shared instance depends
    // on the provider's binding.
    injectExoPlayer(instance, exoPlayerProvider.get());
    injectPlaybackPreparer(instance, playbackPreparerProvider.get());
  }

  public static void injectExoPlayer(MusicService instance, ExoPlayer exoPlayer) {
    instance.exoPlayer = exoPlayer;
  }

  public static void injectPlaybackPreparer(
      MusicService instance, MyPlaybackPreparer playbackPreparer) {
    instance.playbackPreparer = playbackPreparer;
  }
}
