/*
 * Supplies the app-wide objects of the dependency graph: the application as Context, a Gson-backed
 * Retrofit client over OkHttp and the Api built from it, a shared audio data source, the media
 * session connection to MusicService, and an ExoPlayer wrapped for audio focus. A dispatcher
 * combines the data source and the connection, and a preparer feeds the player. Every method is
 * @Singleton, so each object is built once per component, and parameters such as the player's
 * Context come from other bindings here.
 */
package net.gartavel.audio.di;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.AudioAttributesCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import net.gartavel.audio.Api;
import net.gartavel.audio.App;
import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.AudioFocusPlayer;
import net.gartavel.audio.media.MediaSessionConnection;
import net.gartavel.audio.media.MusicService;
import net.gartavel.audio.media.MyPlaybackPreparer;
import net.gartavel.audio.media.PlayerDispatcher;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {

    /**
     * The application passed at construction and the only state here; it backs the Context
     * binding.
     */
    private App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Singleton
    @Provides
    public Context providesContext() {
        // Returns the application rather than an activity, so every injected Context lives as long
        // as the process.
        return app;
    }

    @Singleton
    @Provides
    public Gson providesGson() {
       return new GsonBuilder().create();
    }

    @Singleton
    @Provides
    public Api providesApi(Retrofit retrofit) {
        // Retrofit generates an Api implementation whose calls go through the shared client and
        // Gson converter.
        return retrofit.create(Api.class);
    }

    @Singleton
    @Provides
    public AudioDataSource providesAudioDataSource()
    {
        return new AudioDataSource();
    }

    @Singleton
    @Provides
    public Retrofit providesRetrofit(OkHttpClient httpClient, Gson gson) {
        // The RxJava2 adapter lets Api methods return RxJava types, and the Gson converter maps
        // request and response bodies.
        return new Retrofit.Builder()
                .baseUrl("")
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    @Singleton
    @Provides
    public OkHttpClient providesOkHttpClient() {
        // At level NONE the interceptor sits in the chain but logs nothing.
        HttpLoggingInterceptor httpLoggingInterceptor  = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    @Singleton
    @Provides
    public MediaSessionConnection providesMediaSessionConnection(Context context) {
        // Names MusicService by ComponentName as the service the connection binds to.
        return MediaSessionConnection.getInstance(context,
                new ComponentName(context, MusicService.class));
    }

    @Singleton
    @Provides
    public PlayerDispatcher providesPlayerDispatcher(AudioDataSource dataSource, MediaSessionConnection mediaSessionConnection){
        // The dispatcher receives the same singleton data source and connection as the other
        // consumers.
        return new PlayerDispatcher(dataSource, mediaSessionConnection);
    }

    @Singleton
    @Provides
    public MyPlaybackPreparer providesPlaybackPreparer(Context context, ExoPlayer player, AudioDataSource dataSource) {

        // The null TransferListener means this factory reports no transfer events. The user agent
        // is built from the "gartavel" name.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        context, Util.getUserAgent(context, "gartavel"), null);

        // The preparer gets the same ExoPlayer singleton that providesPlayer builds, plus the
        // shared data source and the factory above.
        return new MyPlaybackPreparer(player, dataSource, dataSourceFactory);

    }

    @Singleton
    @Provides
    public ExoPlayer providesPlayer(Context context) {

        AudioAttributesCompat audioAttributes =
                new AudioAttributesCompat.Builder()
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .build();

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Builds a SimpleExoPlayer with default renderers, track selection and buffering, and
        // wraps it in AudioFocusPlayer with the music attributes and AudioManager; callers see
        // only ExoPlayer.
        return new AudioFocusPlayer(audioAttributes, audioManager, ExoPlayerFactory.newSimpleInstance(
                context,
                new DefaultRenderersFactory(context),
                new DefaultTrackSelector(),
                new DefaultLoadControl()));

    }
}
