/*
 * Supplies the MediaSessionConnection binding. Each get() first resolves a Context from its
 * provider, then asks AppModule.providesMediaSessionConnection to build the connection, which must
 * not be null.
 */
package net.gartavel.audio.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.gartavel.audio.media.MediaSessionConnection;

public final class AppModule_ProvidesMediaSessionConnectionFactory
    implements Factory<MediaSessionConnection> {
  private final AppModule module;

  /**
   * Read on every get(); a singleton-wrapped context provider returns the same application each
   * time.
   */
  private final Provider<Context> contextProvider;

  public AppModule_ProvidesMediaSessionConnectionFactory(
      AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaSessionConnection get() {
    return providesMediaSessionConnection(module, contextProvider.get());
  }

  public static AppModule_ProvidesMediaSessionConnectionFactory create(
      AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvidesMediaSessionConnectionFactory(module, contextProvider);
  }

  /**
   * Throws NullPointerException if the module method yields null.
   */
  public static MediaSessionConnection providesMediaSessionConnection(
      AppModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.providesMediaSessionConnection(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
