package bvr.cinemapichollu.videos;

import android.app.Application;

public class MyTubeApplication extends Application {

    /**
     * The key that search requests carry. It is null once every stored key has failed.
     */
    public static String apiKey;

    private String[] apiKeys;
    private int keyIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        apiKeys = getResources().getStringArray(R.array.google_api_keys);
        apiKey = apiKeys[keyIndex];
    }

    /**
     * Moves to the next stored key after a failed request, and to null after the last one.
     */
    public synchronized void refreshApiKey() {
        keyIndex++;
        apiKey = keyIndex < apiKeys.length ? apiKeys[keyIndex] : null;
    }
}
