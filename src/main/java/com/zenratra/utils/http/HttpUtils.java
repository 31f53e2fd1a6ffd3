/*
 * Sends blocking HttpURLConnection POSTs and routes each outcome to an XCallback. post wraps
 * execute in a Runnable that turns an I/O error into code -1 and splits 2xx replies from the rest;
 * execute appends the query, writes the body and reads the reply before disconnecting.
 */
package com.zenratra.utils.http;

import com.zenratra.t.task.FixCpuTaskService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    /**
     * Posts body to url as protobuf. The version goes in the X-Version header and params, when
     * given, in the query string. With async the post runs on FixCpuTaskService, else on the
     * caller's thread.
     */
    public static void post(final String url, final String version, final Map<String, String> params, boolean async,
                            final Map<String, String> headers, final byte[] body, final XCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = execute(url, version, params, headers, body);
                } catch (IOException e) {
                    // No reply was read, so a new Response of -1 with an empty body is passed; the
                    // message is null when the exception has none.
                    callback.onFailure(new Response(-1, new byte[0]), -1, e.getMessage());
                    return;
                }
                // Integer division groups statuses: 204/100 = 2 succeeds, while 304/100 = 3 and
                // 404/100 = 4 go to onFailure.
                if (response.code / 100 == 2) {
                    callback.onResponse(response);
                } else {
                    callback.onFailure(response, response.code, new String(response.responseContent));
                }
            }
        };
        if (async) {
            // With async the callback runs on a pool thread, not on the caller's thread.
            FixCpuTaskService.getInstance().scheduleTask(task, 0, TimeUnit.MILLISECONDS);
        } else {
            task.run();
        }
    }

    private static Response execute(String url, String version, Map<String, String> params,
                                    Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query(params)).openConnection();
        try {
            connection.setRequestMethod("POST");
            // A connect or read over 15 s throws IOException and so reaches the callback as -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            // The custom headers are set after these, so an entry named X-Version or Content-Type
            // replaces the value set here.
            connection.setRequestProperty("X-Version", version);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                if (body != null) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null,
            // hence the check below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] content = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    content = stream.readAllBytes();
                }
            }
            return new Response(code, content);
        } finally {
            // disconnect runs in finally, so the connection is released even when writing or
            // reading throws.
            connection.disconnect();
        }
    }

    private static String query(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first pair opens with '?' and the rest join with '&', so url must not already
            // hold a query; {a=1, b="x y"} gives ?a=1&b=x+y in the map's order.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
