/*
 * Holds the Android context and the network API handed to its constructor, with no other
 * behaviour.
 */
package net.gartavel.audio.data;

import android.content.Context;

import net.gartavel.audio.Api;

public class AudioDataProvider {

    private Context context;
    private Api api;

    public AudioDataProvider(Context context, Api api) {
        this.context = context;
        this.api = api;
    }
}
