/*
 * Declares the component over AppModule through which activities, the music service and the media
 * button receiver get their dependencies. Each inject method takes one such object, and the
 * @Singleton scope matches the module's singleton bindings, so each of those objects is shared for
 * the component's lifetime.
 */
package net.gartavel.audio.di;

import dagger.Component;

import javax.inject.Singleton;

import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.PlaylistActivity;
import net.gartavel.audio.media.MusicService;
import net.gartavel.audio.media.MyMediaButtonReceiver;
import net.gartavel.audio.player.PlayerActivity;

@Singleton
@Component(modules = {AppModule.class})
public interface AppComponent {
    void inject(MainActivity mainActivity);
    void inject(ItemListActivity activity);
    void inject(PlayerActivity activity);
    void inject(AudioActivity activity);
    void inject(PlaylistActivity activity);
    void inject(MusicService musicService);
    void inject(MyMediaButtonReceiver myMediaButtonReceiver);

}
