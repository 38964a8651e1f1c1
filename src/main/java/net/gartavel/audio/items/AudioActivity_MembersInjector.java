/*
 * Assigns an AudioActivity its playerDispatcher field from a Provider, asking the provider for a
 * value on each injectMembers call. The static injectPlayerDispatcher lets a caller set a
 * dispatcher it already holds without going through the provider.
 */
package net.gartavel.audio.items;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.gartavel.audio.media.PlayerDispatcher;

public final class AudioActivity_MembersInjector implements MembersInjector<AudioActivity> {
  private final Provider<PlayerDispatcher> playerDispatcherProvider;

  public AudioActivity_MembersInjector(Provider<PlayerDispatcher> playerDispatcherProvider) {
    this.playerDispatcherProvider = playerDispatcherProvider;
  }

  public static MembersInjector<AudioActivity> create(
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    return new AudioActivity_MembersInjector(playerDispatcherProvider);
  }

  public static void injectPlayerDispatcher(
      AudioActivity instance, PlayerDispatcher playerDispatcher) {
    instance.playerDispatcher = playerDispatcher;
  }

  @Override
  public void injectMembers(AudioActivity instance) {
    // The provider is asked again on every injection, so whether two activities share one
    // dispatcher depends on the provider.
    injectPlayerDispatcher(instance, playerDispatcherProvider.get());
  }
}
