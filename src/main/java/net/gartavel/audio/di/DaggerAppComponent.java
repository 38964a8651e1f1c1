/*
 * Implements AppComponent by building a chain of singleton providers from AppModule once, at
 * construction, then copying values from them into the fields of each object passed to inject.
 * Every provider is wrapped in DoubleCheck, so its module method runs on the first get() and the
 * result is reused. That is how the player, data source, preparer, connection and dispatcher stay
 * shared. Callers go through builder(), must supply an AppModule, and call build(); injection then
 * reads from the cached providers.
 */
package net.gartavel.audio.di;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.ItemListActivity_MembersInjector;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.MainActivity_MembersInjector;
import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.AudioActivity_MembersInjector;
import net.gartavel.audio.items.PlaylistActivity;
import net.gartavel.audio.items.PlaylistActivity_MembersInjector;
import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.MediaSessionConnection;
import net.gartavel.audio.media.MusicService;
import net.gartavel.audio.media.MusicService_MembersInjector;
import net.gartavel.audio.media.MyMediaButtonReceiver;
import net.gartavel.audio.media.MyMediaButtonReceiver_MembersInjector;
import net.gartavel.audio.media.MyPlaybackPreparer;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.player.PlayerActivity;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Caching providers filled by initialize; each yields one instance for the component's lifetime.
   */
  private Provider<Context> providesContextProvider;

  private Provider<ExoPlayer> providesPlayerProvider;

  private Provider<AudioDataSource> providesAudioDataSourceProvider;

  private Provider<MyPlaybackPreparer> providesPlaybackPreparerProvider;

  private Provider<MediaSessionConnection> providesMediaSessionConnectionProvider;

  private Provider<PlayerDispatcher> providesPlayerDispatcherProvider;

  /**
   * Private, so instances come only from Builder.build, which has already checked that the module
   * is present.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.providesContextProvider =
        DoubleCheck.provider(AppModule_ProvidesContextFactory.create(builder.appModule));
    // The player factory reuses the cached Context provider, so the player is built with the
    // application instance.
    this.providesPlayerProvider =
        DoubleCheck.provider(
            AppModule_ProvidesPlayerFactory.create(builder.appModule, providesContextProvider));
    this.providesAudioDataSourceProvider =
        DoubleCheck.provider(AppModule_ProvidesAudioDataSourceFactory.create(builder.appModule));
    // Shares the player and data source providers, so the preparer drives the same player that
    // MusicService and the button receiver receive.
    this.providesPlaybackPreparerProvider =
        DoubleCheck.provider(
            AppModule_ProvidesPlaybackPreparerFactory.create(
                builder.appModule,
                providesContextProvider,
                providesPlayerProvider,
                providesAudioDataSourceProvider));
    this.providesMediaSessionConnectionProvider =
        DoubleCheck.provider(
            AppModule_ProvidesMediaSessionConnectionFactory.create(
                builder.appModule, providesContextProvider));
    // Shares the data source provider with ItemListActivity injection, so the dispatcher and that
    // activity hold one AudioDataSource.
    this.providesPlayerDispatcherProvider =
        DoubleCheck.provider(
            AppModule_ProvidesPlayerDispatcherFactory.create(
                builder.appModule,
                providesAudioDataSourceProvider,
                providesMediaSessionConnectionProvider));
  }

  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void inject(ItemListActivity activity) {
    injectItemListActivity(activity);
  }

  @Override
  public void inject(PlayerActivity activity) {}

  @Override
  public void inject(AudioActivity activity) {
    injectAudioActivity(activity);
  }

  @Override
  public void inject(PlaylistActivity activity) {
    injectPlaylistActivity(activity);
  }

  @Override
  public void inject(MusicService musicService) {
    injectMusicService(musicService);
  }

  @Override
  public void inject(MyMediaButtonReceiver myMediaButtonReceiver) {
    injectMyMediaButtonReceiver(myMediaButtonReceiver);
  }

  /**
   * Each inject helper reads from the cached providers, so injections across activities hand out
   * the same dispatcher.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivity_MembersInjector.injectPlayerDispatcher(
        instance, providesPlayerDispatcherProvider.get());
    return instance;
  }

  private ItemListActivity injectItemListActivity(ItemListActivity instance) {
    ItemListActivity_MembersInjector.injectAudioDataSource(
        instance, providesAudioDataSourceProvider.get());
    ItemListActivity_MembersInjector.injectPlayerDispatcher(
        instance, providesPlayerDispatcherProvider.get());
    return instance;
  }

  private AudioActivity injectAudioActivity(AudioActivity instance) {
    AudioActivity_MembersInjector.injectPlayerDispatcher(
        instance, providesPlayerDispatcherProvider.get());
    return instance;
  }

  private PlaylistActivity injectPlaylistActivity(PlaylistActivity instance) {
    PlaylistActivity_MembersInjector.injectPlayerDispatcher(
        instance, providesPlayerDispatcherProvider.get());
    return instance;
  }

  /**
   * The service receives the player before the preparer; with caching, the preparer was built
   * around that same player.
   */
  private MusicService injectMusicService(MusicService instance) {
    MusicService_MembersInjector.injectExoPlayer(instance, providesPlayerProvider.get());
    MusicService_MembersInjector.injectPlaybackPreparer(
        instance, providesPlaybackPreparerProvider.get());
    return instance;
  }

  private MyMediaButtonReceiver injectMyMediaButtonReceiver(MyMediaButtonReceiver instance) {
    MyMediaButtonReceiver_MembersInjector.injectPlayer(instance, providesPlayerProvider.get());
    return instance;
  }

  /**
   * Collects the single required AppModule before building the component.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      // Throws IllegalStateException if appModule was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // Rejects a null module right away with NullPointerException instead of at build time.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
