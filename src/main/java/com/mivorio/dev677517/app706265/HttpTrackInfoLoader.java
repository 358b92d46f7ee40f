package com.mivorio.dev677517.app706265;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a SHOUTcast stream's server. Its body is
 * "current,status,peak,max,unique,bitrate,songtitle". The listener gets the values, or
 * {@code onError(url, code)} and then {@link ShoutcastInfo#empty()}.
 */
final class HttpTrackInfoLoader extends TrackInfoTask<String> {
    /** The server gives no status page (bad URL, HTTP error): not worth asking again. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or stopped answering: may work next time. */
    static final int ERROR_CONNECTION = -2;
    /** The page does not hold the seven values: not worth asking again. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT = 15000;

    private final ResolveListener listener;
    private String url;

    HttpTrackInfoLoader(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast servers answer clients other than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_NO_PAGE;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (MalformedURLException e) {
            return ERROR_NO_PAGE;
        } catch (IOException e) {
            return ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The values of a page such as {@code <body>12,1,40,100,30,128,Artist - Song</body>}. */
    private static Object parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return ERROR_BAD_PAGE;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return ERROR_BAD_PAGE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onResolved((ShoutcastInfo) result);
        } else {
            listener.onError(url, (Integer) result);
            listener.onResolved(ShoutcastInfo.empty());
        }
    }
}
