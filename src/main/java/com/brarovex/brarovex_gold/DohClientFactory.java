/*
 * Builds a new OkHttp client for the resolver's DoH requests each time it is invoked. It takes the
 * host from the resolver's DoH URL and installs a custom Dns that receives both that host and the
 * resolver.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Construit le client OkHttp du DoH (délais de 3 s, sans redirection). */
public final class DohClientFactory extends Lambda implements Function0 {
    public final DnsForceKotlin.Resolveur resolver;

    public DohClientFactory(DnsForceKotlin.Resolveur resolver) {
        super(0);
        this.resolver = resolver;
    }

    @Override
    public final Object invoke() {
        Uri uri = Uri.parse(resolver.getReglage().getDoh());
        String uriHost = uri.getHost();
        // getHost() returns null for a URL without a host. The empty string is used instead, so
        // the Dns object never receives null.
        String host = uriHost == null ? "" : uriHost;

        // callTimeout limits the whole call, not only the connect and read phases, to 3 s. With
        // redirects off, a redirect response is returned as it is instead of being followed to
        // another server.
        return new OkHttpClient.Builder()
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .dns(new BootstrapDns(host, resolver))
            .build();
    }
}
