/*
 * Sends one POST per call and returns the status code. The reply body is read only on 200, decoded
 * with the charset named in the reply's Content-Type or else UTF-8. Callers test
 * HttpRequestResult.inputData for null before parsing.
 */
package ru.torrobex.mobilelk.helper.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain POST of an XML body, used by ContactLoader for the contacts gate.
 */
public class HttpUtils {
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Takes the token after "charset=": "text/xml; charset=windows-1251" gives windows-1251. A
     * quoted value such as charset="utf-8" does not match and leaves the default.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    /**
     * Both timeouts are in milliseconds, 10 s each. A slow connect or read throws
     * SocketTimeoutException out of makeHttpRequest.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * inputData is set only when the response code is 200. Otherwise it stays null.
     */
    public static class HttpRequestResult {
        public final int httpResponseCode;
        public String inputData = null;

        private HttpRequestResult(final int httpResponseCode) {
            this.httpResponseCode = httpResponseCode;
        }

        public void setInputData(final String inputData) {
            this.inputData = inputData;
        }
    }

    /**
     * Sends request as a UTF-8 XML body and returns the status code with, on 200, the body as text.
     */
    public static HttpRequestResult makeHttpRequest(final URL url, final String request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Content-Type", "text/xml; charset=" + DEFAULT_CHARSET);

        final OutputStream os = conn.getOutputStream();
        os.write(request.getBytes(DEFAULT_CHARSET));
        os.close();

        // getResponseCode sends the written body and waits for the reply, so the status is known
        // before any body is read.
        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {
            final String contentType = conn.getContentType();
            String charset = DEFAULT_CHARSET;
            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
            final StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets '\n' back: "a\r\nb" comes out as
                // "a\nb\n".
                result.append(line).append('\n');
            }
            reader.close();
            requestResult.setInputData(result.toString());
        }
        // On any status other than 200 the body is never read; the connection is only closed.
        conn.disconnect();
        return requestResult;
    }
}
