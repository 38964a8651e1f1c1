/*
 * Gives each subclass activity its dependencies by handing the application's component to the
 * subclass's dependencyInject right after the platform's onCreate.
 */
package net.gartavel.audio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.gartavel.audio.di.AppComponent;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract void dependencyInject(AppComponent appComponent);

    protected App getApp() {
        // Throws ClassCastException unless the application context is an App.
        return (App) getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dependencyInject(getApp().appComponent);
    }
}
