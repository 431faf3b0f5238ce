// Stand-in for the outside lookup of a YouTube video's direct stream, which can't be had here. It
// asks the YouTube stand-in of the backend replacement (the "pelnomex.serverUrl" setting) and
// answers the stream URL it gives for the videos it holds, or null for any other video and when
// no server is set.
package youtube;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StreamLookup {

    private StreamLookup() {
    }

    /**
     * The video's stream URL, or null. Blocks on the network: call it off the main thread.
     */
    public static String streamUrl(String videoId) {
        String server = System.getProperty("pelnomex.serverUrl");
        if (server == null || videoId == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/youtube/streamUrl?videoId="
                    + URLEncoder.encode(videoId, "UTF-8")).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
