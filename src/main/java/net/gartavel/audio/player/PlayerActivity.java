/*
 * A player screen that does nothing beyond asking the AppComponent to inject it.
 */
package net.gartavel.audio.player;

import net.gartavel.audio.BaseActivity;
import net.gartavel.audio.di.AppComponent;

public class PlayerActivity extends BaseActivity {

    @Override
    public void dependencyInject(AppComponent appComponent) {
        appComponent.inject(this);
    }
}
