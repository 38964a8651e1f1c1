/*
 * A Dagger members injector that sets MainActivity's playerDispatcher field. It takes a fresh
 * value from the provider on each injectMembers call.
 */
package net.gartavel.audio;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.gartavel.audio.media.PlayerDispatcher;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PlayerDispatcher> playerDispatcherProvider;

  public MainActivity_MembersInjector(Provider<PlayerDispatcher> playerDispatcherProvider) {
    this.playerDispatcherProvider = playerDispatcherProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    return new MainActivity_MembersInjector(playerDispatcherProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectPlayerDispatcher(instance, playerDispatcherProvider.get());
  }

  /**
   * Writes the field directly, so playerDispatcher cannot be private. A caller that already holds
   * a PlayerDispatcher can use this without a Provider.
   */
  public static void injectPlayerDispatcher(MainActivity instance,
      PlayerDispatcher playerDispatcher) {
    instance.playerDispatcher = playerDispatcher;
  }
}
