// Stand-in for the AWS API Gateway client factory: plain unsigned HTTP with Gson bodies.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApiClientFactory {
    /** When set (e.g. http://127.0.0.1:8080), replaces the scheme and host of the @Service endpoint. */
    public static final String SERVER_PROPERTY = "com.prinolix.watch.api.server";
    private static final Gson GSON = new Gson();
    private AWSCredentialsProvider credentialsProvider; // kept only: requests are not signed
    /**
     * Stored but never read, so the region, like the credentials, has no effect on any request.
     */
    private String region;

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        credentialsProvider = provider;
        return this;
    }

    public ApiClientFactory region(String region) {
        this.region = region;
        return this;
    }

    public <T> T build(Class<T> api) {
        String endpoint = api.getAnnotation(Service.class).endpoint();
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            endpoint = server.replaceAll("/+$", "") + URI.create(endpoint).getRawPath();
        }
        final String base = endpoint;
        final Object self = new Object(); // answers the Object methods
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.invoke(self, args);
            }
            return invoke(base, m, args);
        }));
    }

    private static Object invoke(String base, Method m, Object[] args) {
        Operation op = m.getAnnotation(Operation.class);
        if (op == null) throw new UnsupportedOperationException(m.getName());
        String path = op.path();
        Object body = null;
        Annotation[][] annotations = m.getParameterAnnotations();
        for (int i = 0; args != null && i < args.length; i++) {
            Parameter p = null;
            for (Annotation a : annotations[i]) if (a instanceof Parameter) p = (Parameter) a;
            if (p == null) {
                body = args[i];
            } else { // only location "path" occurs
                String value = URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8).replace("+", "%20");
                path = path.replace("{" + p.name() + "}", value);
            }
        }
        int status;
        String text;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod(op.method());
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
            text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e, e);
        }
        if (status / 100 != 2) {
            AmazonServiceException e = new AmazonServiceException(text.isEmpty() ? "HTTP " + status : text);
            e.setStatusCode(status);
            throw e;
        }
        return GSON.fromJson(text, m.getGenericReturnType()); // null for an empty body
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
