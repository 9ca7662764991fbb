package com.alritor.wxyt.util;

import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 创建 HttpClient
 */
public class HttpClientFactory {

    /**
     * https 地址用的 HttpClient：https 走 PlatformTrustSocketFactory
     */
    public static HttpClient createSslClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before use; load(null, null) creates an empty one.
            trustStore.load(null, null);
            DefaultHttpClient client = new DefaultHttpClient();
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", new PlatformTrustSocketFactory(trustStore), 443));
            return client;
        } catch (Exception e) {
            // On any failure, the caller gets a client with the default https scheme instead of
            // PlatformTrustSocketFactory.
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }
}
