/*
 * Sends one blocking HTTP POST and collects the reply as text; Android refuses network calls on
 * the main thread, so callers run it on a worker thread.
 */
package com.belsabex.zolagen.elock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    //posts form-encoded parameters and returns the reply's body; an error status throws
    public static String excutePost(String targetURL, String urlParameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(targetURL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(urlParameters.getBytes("UTF-8"));
            out.close();

            // getInputStream throws an IOException for a 4xx or 5xx status, which is how an error
            // reply reaches the caller instead of a body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, gets a trailing '\n', so a one-line reply "ok"
                // comes back as "ok\n".
                response.append(line).append('\n');
            }
            reader.close();
            return response.toString();
        } finally {
            // disconnect runs whether the exchange succeeded or threw, releasing the connection
            // either way.
            connection.disconnect();
        }
    }
}
