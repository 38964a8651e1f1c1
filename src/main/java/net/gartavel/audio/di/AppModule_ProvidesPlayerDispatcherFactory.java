/*
 * Supplies PlayerDispatcher by resolving the AudioDataSource and the MediaSessionConnection from
 * providers and passing both to AppModule.providesPlayerDispatcher. The dispatcher is only as
 * shared as its inputs, so the providers given here decide whether it sees the same data source as
 * other consumers.
 */
package net.gartavel.audio.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.MediaSessionConnection;
import net.gartavel.audio.media.PlayerDispatcher;

public final class AppModule_ProvidesPlayerDispatcherFactory implements Factory<PlayerDispatcher> {
  private final AppModule module;

  private final Provider<AudioDataSource> audioDataSourceProvider;

  private final Provider<MediaSessionConnection> mediaSessionConnectionProvider;

  public AppModule_ProvidesPlayerDispatcherFactory(
      AppModule module,
      Provider<AudioDataSource> audioDataSourceProvider,
      Provider<MediaSessionConnection> mediaSessionConnectionProvider) {
    this.module = module;
    this.audioDataSourceProvider = audioDataSourceProvider;
    this.mediaSessionConnectionProvider = mediaSessionConnectionProvider;
  }

  @Override
  public PlayerDispatcher get() {
    // The data source is requested before the connection, and the connection in turn pulls a
    // Context, so a first call may build all three.
    return providesPlayerDispatcher(
        module, audioDataSourceProvider.get(), mediaSessionConnectionProvider.get());
  }

  public static AppModule_ProvidesPlayerDispatcherFactory create(
      AppModule module,
      Provider<AudioDataSource> audioDataSourceProvider,
      Provider<MediaSessionConnection> mediaSessionConnectionProvider) {
    return new AppModule_ProvidesPlayerDispatcherFactory(
        module, audioDataSourceProvider, mediaSessionConnectionProvider);
  }

  /**
   * A null from the module becomes a NullPointerException with the message below.
   */
  public static PlayerDispatcher providesPlayerDispatcher(
      AppModule instance, AudioDataSource dataSource, MediaSessionConnection connection) {
    return Preconditions.checkNotNull(
        instance.providesPlayerDispatcher(dataSource, connection),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
