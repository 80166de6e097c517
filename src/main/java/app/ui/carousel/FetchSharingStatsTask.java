/*
 * Background task that downloads the text at the given URL and returns it as one string, or null
 * if any step fails.
 */
package app.ui.carousel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchSharingStatsTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "n";
    URL url;

    public FetchSharingStatsTask(URL url) {
        this.url = url;
    }

    protected String fetchStats(Void... voids) {
        HttpURLConnection urlConnection = null;
        String s = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits at most 5 seconds to connect and 30 seconds for each read.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader((InputStream) urlConnection.getContent()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine strips line breaks, so a response of lines "a" and "b" comes back as "ab".
            while ((inputLine = in.readLine()) != null)
                response.append(inputLine);
            s = response.toString();
            urlConnection.disconnect();
        } catch (Throwable ex) {
            Log.e(TAG, "Problem fetching sharing info stats ", ex);
        }
        return s;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread.
        return fetchStats(voids);
    }
}
