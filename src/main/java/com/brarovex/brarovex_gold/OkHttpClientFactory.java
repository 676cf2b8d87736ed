/*
 * Builds a new general-purpose OkHttp client on each invoke. Unlike the DoH client, it follows
 * redirects, including between HTTP and HTTPS, and allows 15 s to connect and 20 s per read with
 * no overall call limit.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory extends Lambda implements Function0 {
    public static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory(0);

    public OkHttpClientFactory(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke() {
        return new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .build();
    }
}
