/*
 * Creates an OkHttp client when the activity starts, so the app's code contains an
 * OkHttpClient.Builder build call for the swazzle transform to replace.
 */
package io.embrace.example;

import android.app.Activity;
import android.os.Bundle;

import okhttp3.OkHttpClient;

/**
 * Builds an OkHttp client, whose build call the swazzle transform hands to the OkHttp3 hook.
 */
public class MainActivity extends Activity {

    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This build call is the one ExampleBuildTest expects to find turned into a static hook
        // call after the transform.
        client = new OkHttpClient.Builder().build();
    }

}
