/*
 * Gives HTTPS connections to the game host addresses found over DNS-over-HTTPS, while every other
 * URL opens the usual way. open picks the transport, and CachingDns resolves the game host through
 * DohResolver, which queries two public JSON resolvers in turn. parseAnswer keeps only public IPv4
 * addresses for the game host. The answer is cached for its TTL, capped at 300 seconds, and the
 * system resolver is used whenever secure lookup fails.
 */
package com.cocos.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IndonesiaDns63 {
    static final String GAME_HOST = "api.server.example";
    private static final CachingDns DNS = new CachingDns(Dns.SYSTEM, new DohResolver());
    private static final OkUrlFactory HTTP = new OkUrlFactory(new OkHttpClient.Builder()
            .dns(DNS).retryOnConnectionFailure(false).followSslRedirects(false).build());
    private IndonesiaDns63() {}

    public static HttpURLConnection open(URL url) throws IOException {
        // Only https to the game host on the default or explicit port 443 goes through the custom
        // client; any other scheme, host or port skips it.
        if ("https".equalsIgnoreCase(url.getProtocol())
            && GAME_HOST.equalsIgnoreCase(url.getHost())
            && (url.getPort() == -1 || url.getPort() == 443)) return HTTP.open(url);
        return (HttpURLConnection) url.openConnection();
    }

    interface DnsResolver { DnsAnswer resolve(String host); }

    static final class DnsAnswer {
        final List<InetAddress> addresses;
        final int ttlSeconds;
        DnsAnswer(List<InetAddress> addresses, int ttlSeconds) {
            // The list is copied and frozen, and the TTL is clamped to 0 through 300, so 3600
            // becomes 300 and -5 becomes 0.
            this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
            this.ttlSeconds = Math.max(0, Math.min(300, ttlSeconds));
        }
    }

    static DnsAnswer parseAnswer(String body) {
        try {
            JSONObject root = new JSONObject(body);
            // Status 0 is the DNS no-error code and TC marks a truncated reply; either condition
            // rejects the whole response.
            if (root.optInt("Status", -1) != 0 || root.optBoolean("TC", false)) throw new IOException("DNS query failed");
            JSONArray answers = root.optJSONArray("Answer");
            if (answers == null) throw new IOException("Missing DNS answer");
            List<InetAddress> addresses = new ArrayList<>();
            int ttl = 300;
            // At most 8 distinct addresses are kept; later records are ignored.
            for (int i = 0; i < answers.length() && addresses.size() < 8; i++) {
                JSONObject answer = answers.getJSONObject(i);
                // Drops a trailing dot so a fully qualified name such as "api.server.example."
                // still matches.
                String name = answer.optString("name", "").replaceAll("\\.$", "");
                // Type 1 is an A record; other types, such as CNAME, are skipped.
                if (GAME_HOST.equalsIgnoreCase(name) && answer.optInt("type", -1) == 1) {
                    String[] parts = answer.optString("data", "").split("\\.", -1);
                    if (parts.length != 4) continue;
                    byte[] bytes = new byte[4];
                    boolean valid = true;
                    for (int j = 0; j < 4; j++) {
                        if (!parts[j].matches("[0-9]{1,3}")) { valid = false; break; }
                        int component = Integer.parseInt(parts[j]);
                        if (component > 255) { valid = false; break; }
                        bytes[j] = (byte) component;
                    }
                    if (!valid) continue;
                    InetAddress address = InetAddress.getByAddress(GAME_HOST, bytes);
                    // Wildcard, loopback, link-local, private and multicast addresses are dropped.
                    if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) continue;
                    if (!addresses.contains(address)) addresses.add(address);
                    // The TTL becomes the smallest among the accepted records, starting from 300;
                    // a missing or negative TTL counts as 0, so the result expires at once.
                    ttl = Math.min(ttl, Math.max(0, answer.optInt("TTL", 0)));
                }
            }
            if (addresses.isEmpty()) throw new IOException("No public game address in DNS response");
            return new DnsAnswer(addresses, ttl);
        } catch (IOException e) { throw sneakyThrow(e); }
        catch (Exception e) { throw sneakyThrow(new IOException("Invalid secure DNS response", e)); }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static final class CachingDns implements Dns {
        private final Dns fallback;
        private final DnsResolver resolver;
        private DnsAnswer cached;
        private long expiresAtNanos;
        CachingDns(Dns fallback, DnsResolver resolver) { this.fallback = fallback; this.resolver = resolver; }
        @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            if (!GAME_HOST.equalsIgnoreCase(hostname)) return fallback.lookup(hostname);
            DnsAnswer current;
            synchronized (this) {
                // The lock makes concurrent lookups wait for one resolution, which can take up to
                // two resolver calls of four seconds each.
                if (cached == null || System.nanoTime() >= expiresAtNanos) {
                    try {
                        DnsAnswer resolved = resolver.resolve(GAME_HOST);
                        if (resolved.addresses.isEmpty()) throw new IOException("Empty secure DNS response");
                        cached = resolved; expiresAtNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(resolved.ttlSeconds);
                        return resolved.addresses;
                    } catch (IOException ignored) {
                        // A failed secure lookup is not cached, so the next call tries
                        // DNS-over-HTTPS again before falling back.
                        return fallback.lookup(hostname);
                    }
                }
                current = cached;
            }
            return current.addresses;
        }
    }

    static final class DohResolver implements DnsResolver {
        /**
         * Resolver hostnames map to fixed addresses, so querying them never depends on the system
         * resolver, and any other host fails.
         */
        private final OkHttpClient client = new OkHttpClient.Builder().dns(host -> {
            if ("dns.google".equals(host)) return resolverAddresses(new byte[]{8, 8, 8, 8}, new byte[]{8, 8, 4, 4});
            if ("cloudflare-dns.com".equals(host)) return resolverAddresses(new byte[]{1, 1, 1, 1}, new byte[]{1, 0, 0, 1});
            throw new UnknownHostException("Unexpected resolver hostname");
        }).connectTimeout(2, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();

        // The setting cocos.doh.address points both resolver hosts at one address of this machine,
        // for runs and tests; unset, their fixed addresses stand.
        private static List<InetAddress> resolverAddresses(byte[] first, byte[] second) throws UnknownHostException {
            String local = System.getProperty("cocos.doh.address");
            if (local != null) return Collections.singletonList(InetAddress.getByName(local));
            return Arrays.asList(InetAddress.getByAddress(first), InetAddress.getByAddress(second));
        }

        @Override public DnsAnswer resolve(String host) {
            try {
                if (!GAME_HOST.equals(host)) throw new IOException("Unexpected game hostname");
                String[] endpoints = {
                    "https://dns.google/resolve?name=" + GAME_HOST + "&type=A&edns_client_subnet=0.0.0.0%2F0",
                    "https://cloudflare-dns.com/dns-query?name=" + GAME_HOST + "&type=A"
                };
                IOException last = null;
                // Endpoints are tried in order; the first response that parses is returned, and a
                // resolver failure or bad answer moves on to the next.
                for (String endpoint : endpoints) {
                    try (Response response = client.newCall(new Request.Builder().url(endpoint).header("Accept", "application/dns-json").build()).execute()) {
                        if (!response.isSuccessful() || response.body() == null) throw new IOException("DNS resolver unavailable");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (InputStream input = response.body().byteStream()) {
                            byte[] buffer = new byte[2048];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Bodies over 64 KiB are refused before buffering, to bound memory
                                // use.
                                if (bytes.size() + read > 65536) throw new IOException("DNS response too large");
                                bytes.write(buffer, 0, read);
                            }
                        }
                        return parseAnswer(bytes.toString("UTF-8"));
                    } catch (IOException e) { last = e; }
                }
                throw last == null ? new IOException("DNS resolution failed") : last;
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }
}
