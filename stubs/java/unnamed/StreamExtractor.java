// Stand-in for the stream extractor library: it fetches the given URL, which the stand-in server
// answers with one line of JSON {"streams":[{"itag":..,"height":..,"audioBitrate":..,"url":".."}]},
// and hands the streams, keyed by itag, to onExtractionComplete on the main thread (null streams
// when the fetch or the parse fails). parseDash and includeWebM change nothing here.
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StreamExtractor {

    public StreamExtractor(Context context) {
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> streams, VideoMeta videoMeta);

    @SuppressWarnings("deprecation")
    public void extract(final String url, boolean parseDash, boolean includeWebM) {
        new AsyncTask<Void, Void, SparseArray<YtFile>>() {
            @Override
            protected SparseArray<YtFile> doInBackground(Void... voids) {
                return fetchStreams(url);
            }

            @Override
            protected void onPostExecute(SparseArray<YtFile> streams) {
                onExtractionComplete(streams, new VideoMeta());
            }
        }.execute();
    }

    private static SparseArray<YtFile> fetchStreams(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                line = reader.readLine();
            } finally {
                connection.disconnect();
            }
            if (line == null) {
                return null;
            }

            JSONArray list = new JSONObject(line).getJSONArray("streams");
            SparseArray<YtFile> streams = new SparseArray<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject stream = list.getJSONObject(i);
                int itag = stream.getInt("itag");
                YtFileFormat format = new YtFileFormat(itag, stream.getInt("height"), stream.getInt("audioBitrate"));
                streams.put(itag, new YtFile(format, stream.getString("url")));
            }
            return streams;
        } catch (IOException | JSONException e) {
            Log.w("StreamExtractor", "extraction failed for " + url, e);
            return null;
        }
    }
}
