/*
 * Builds the application-wide dependency component once at startup from a module given this
 * application, and keeps it in a public field for activities to inject from.
 */
package net.gartavel.audio;

import android.support.multidex.MultiDexApplication;

import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.di.AppModule;
import net.gartavel.audio.di.DaggerAppComponent;

public class App extends MultiDexApplication {

    /**
     * Stays null until onCreate has run.
     */
    public AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();

        AppModule appModule = new AppModule(this);
        appComponent = DaggerAppComponent.builder()
                 .appModule(appModule)
                 .build();
    }
}
