/*
 * Sets a PlaylistActivity's playerDispatcher field from a Provider, taking a value from the
 * provider each time injectMembers runs. The static injectPlayerDispatcher assigns a dispatcher
 * the caller already holds, skipping the provider.
 */
package net.gartavel.audio.items;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.gartavel.audio.media.PlayerDispatcher;

public final class PlaylistActivity_MembersInjector implements MembersInjector<PlaylistActivity> {
  private final Provider<PlayerDispatcher> playerDispatcherProvider;

  public PlaylistActivity_MembersInjector(
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    this.playerDispatcherProvider = playerDispatcherProvider;
  }

  public static MembersInjector<PlaylistActivity> create(
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    return new PlaylistActivity_MembersInjector(playerDispatcherProvider);
  }

  public static void injectPlayerDispatcher(
      PlaylistActivity instance, PlayerDispatcher playerDispatcher) {
    instance.playerDispatcher = playerDispatcher;
  }

  @Override
  public void injectMembers(PlaylistActivity instance) {
    // A new get() happens per injection, so sharing of one dispatcher between activities is up to
    // the provider.
    injectPlayerDispatcher(instance, playerDispatcherProvider.get());
  }
}
