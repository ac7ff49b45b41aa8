/*
 * Sends a form POST over HttpURLConnection and returns the reply as text. The call blocks the
 * calling thread for up to the connect and read timeouts, and no state is kept between calls.
 */
package com.fendedex.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP calls: a form-encoded POST that returns the response body.
 */
public final class HttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * Applies separately to connecting and to each read, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private HttpUtils() {
    }

    /**
     * Posts the params as an UTF-8 form to url and returns the body; an HTTP error status throws.
     */
    public static String post(String url, List<BasicNameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (BasicNameValuePair param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
            // A null value is sent as empty, so the name "a b" with a null value becomes "a+b=".
            // An empty list sends an empty body.
            form.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends a known Content-Length and streams the body instead of buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            logger.debug("POST {} -> {}", url, status);
            // Error statuses throw before the body is read; every other status, redirects
            // included, returns its body.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buf.write(chunk, 0, n);
                }
                // The body is decoded as UTF-8, whatever charset the server declares.
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including when an error is thrown.
            conn.disconnect();
        }
    }
}
