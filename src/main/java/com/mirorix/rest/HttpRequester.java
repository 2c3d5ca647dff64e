/*
 * create builds a dynamic proxy that turns every method call into URL building by url() and a
 * blocking GET by get(). The request runs on the caller's thread, and the returned Response holds
 * the whole body in memory.
 */
package com.mirorix.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A plain HTTP client over HttpURLConnection. create(api) gives an implementation of the API
 * interface in which each method makes one GET: its first argument is the URL and each further
 * argument a query parameter named by its @Query. A status of 400 or above throws HttpException.
 */
public final class HttpRequester {

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api},
                (proxy, method, args) -> get(url(method, args)));
    }

    private static String url(Method method, Object[] args) throws IOException {
        StringBuilder url = new StringBuilder((String) args[0]);
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 1; i < args.length; i++) {
            // The first query parameter opens with '?' and the others join with '&'. Values are
            // UTF-8 form-encoded, so a space becomes '+'.
            url.append(i == 1 ? '?' : '&')
                    .append(((Query) annotations[i][0]).value())
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
        }
        return url.toString();
    }

    private static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new HttpException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new Response(out.toByteArray());
            }
        } finally {
            // Runs after the error as well as after a success, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
