/*
 * Dagger members injector that fills ItemListActivity's audioDataSource and playerDispatcher
 * fields from two providers held since construction or create.
 */
package net.gartavel.audio;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.PlayerDispatcher;

public final class ItemListActivity_MembersInjector implements MembersInjector<ItemListActivity> {
  private final Provider<AudioDataSource> audioDataSourceProvider;

  private final Provider<PlayerDispatcher> playerDispatcherProvider;

  public ItemListActivity_MembersInjector(
      Provider<AudioDataSource> audioDataSourceProvider,
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    this.audioDataSourceProvider = audioDataSourceProvider;
    this.playerDispatcherProvider = playerDispatcherProvider;
  }

  public static MembersInjector<ItemListActivity> create(
      Provider<AudioDataSource> audioDataSourceProvider,
      Provider<PlayerDispatcher> playerDispatcherProvider) {
    return new ItemListActivity_MembersInjector(
        audioDataSourceProvider, playerDispatcherProvider);
  }

  @Override
  public void injectMembers(ItemListActivity instance) {
    // Each call asks both providers again, so whether the activity receives shared or new objects
    // depends on how those providers are scoped.
    injectAudioDataSource(instance, audioDataSourceProvider.get());
    injectPlayerDispatcher(instance, playerDispatcherProvider.get());
  }

  /**
   * These static setters let a single field be assigned directly, without going through a
   * provider.
   */
  public static void injectAudioDataSource(
      ItemListActivity instance, AudioDataSource audioDataSource) {
    instance.audioDataSource = audioDataSource;
  }

  public static void injectPlayerDispatcher(
      ItemListActivity instance, PlayerDispatcher playerDispatcher) {
    instance.playerDispatcher = playerDispatcher;
  }
}
