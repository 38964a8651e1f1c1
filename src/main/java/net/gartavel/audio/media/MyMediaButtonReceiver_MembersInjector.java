/*
 * Dagger member injector for MyMediaButtonReceiver. injectMembers takes one ExoPlayer from the
 * provider and stores it in the receiver's package-private player field, and injectPlayer makes
 * the same assignment for a given value.
 */
package net.gartavel.audio.media;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyMediaButtonReceiver_MembersInjector
    implements MembersInjector<MyMediaButtonReceiver> {
  private final Provider<ExoPlayer> playerProvider;

  public MyMediaButtonReceiver_MembersInjector(Provider<ExoPlayer> playerProvider) {
    this.playerProvider = playerProvider;
  }

  public static MembersInjector<MyMediaButtonReceiver> create(Provider<ExoPlayer> playerProvider) {
    return new MyMediaButtonReceiver_MembersInjector(playerProvider);
  }

  @Override
  public void injectMembers(MyMediaButtonReceiver instance) {
    injectPlayer(instance, playerProvider.get());
  }

  public static void injectPlayer(MyMediaButtonReceiver instance, ExoPlayer player) {
    instance.player = player;
  }
}
