/*
 * Checks IndonesiaDns63, which opens game-API URLs through an OkHttp connection. Its DNS asks two
 * DNS-over-HTTPS resolvers first, caches their answers and falls back to the system resolver.
 * StandInServers serves the resolvers and the game API. Tests set the records served, the TTL
 * reported and which resolvers fail, then read back the order of resolver requests. parseAnswer is
 * fed raw JSON answers built with a().
 */
package com.cocos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.Dns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServers;

/** The game API's connections resolve its host over DNS-over-HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class IndonesiaDns63Test {
  static final String HOST = "api.server.example";

  @Before public void resolvers() throws Exception {
    StandInServers.start();
    StandInServers.dnsRecords.clear();
    StandInServers.dnsRequests.clear();
    StandInServers.failingResolvers.clear();
    StandInServers.dnsTtl = 60;
  }

  @Test public void gameHostResolvesOverHttpsCachesForItsTtlThenFallsBackToTheSystem() throws Exception {
    StandInServers.dnsRecords.put(HOST, Arrays.asList("93.184.216.34"));
    // With a TTL of 1 s, the answer is cached: a second lookup sends no request, and after 1.1 s
    // the entry has expired.
    StandInServers.dnsTtl = 1;
    HttpURLConnection connection = IndonesiaDns63.open(new URL("https://api.server.example/v1/ping"));
    assertTrue(connection.getClass().getName().startsWith("okhttp3."));
    // DNS is a private static, read by reflection.
    Field field = IndonesiaDns63.class.getDeclaredField("DNS");
    field.setAccessible(true);
    Dns dns = (Dns) field.get(null);
    assertEquals("[api.server.example/93.184.216.34]", dns.lookup(HOST).toString());
    dns.lookup(HOST);
    assertEquals(1, StandInServers.dnsRequests.size());
    Thread.sleep(1_100);

    // With both resolvers failing, the request still succeeds through the system resolver. The log
    // holds 3 requests: the first lookup plus the two failed tries.
    StandInServers.failingResolvers.addAll(Arrays.asList("dns.google", "cloudflare-dns.com"));
    try (InputStream in = connection.getInputStream()) {
      assertEquals("game api: GET /v1/ping", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals(3, StandInServers.dnsRequests.size());
  }

  @Test public void secondResolverStandsInForTheFirstAndTheSystemForBoth() throws Exception {
    Dns dns = new IndonesiaDns63.CachingDns(Dns.SYSTEM, new IndonesiaDns63.DohResolver());
    StandInServers.dnsRecords.put(HOST, Arrays.asList("10.1.2.3"));
    // A private-range answer is refused from both resolvers in turn, so the system answer,
    // loopback here, is returned.
    assertEquals(InetAddress.getByName("127.0.0.1"), dns.lookup(HOST).get(0));
    StandInServers.dnsRecords.put(HOST, Arrays.asList("93.184.216.34"));
    StandInServers.failingResolvers.add("dns.google");
    assertEquals("[api.server.example/93.184.216.34]", dns.lookup(HOST).toString());
    // The second lookup queries the resolvers again, so the system result was not cached. The
    // first resolver fails, and the second's public address is returned.
    assertEquals(Arrays.asList("dns.google", "cloudflare-dns.com", "dns.google", "cloudflare-dns.com"),
        StandInServers.dnsRequests);

    // A new CachingDns starts with an empty cache; with both resolvers failing, it falls back to
    // the system.
    dns = new IndonesiaDns63.CachingDns(Dns.SYSTEM, new IndonesiaDns63.DohResolver());
    StandInServers.failingResolvers.add("cloudflare-dns.com");
    assertEquals(InetAddress.getByName("127.0.0.1"), dns.lookup(HOST).get(0));
  }

  @Test public void parseAnswerRefusesFailuresAndSkipsUnusableRecords() {
    // Each is refused with an IOException: an error status, truncation, no Answer, or only records
    // for another name, of type 28, malformed, or in loopback, private, link-local, multicast or
    // zero ranges.
    for (String refused : new String[] {
        "{\"Status\":2,\"Answer\":[" + a(HOST, 1, "93.184.216.34", 60) + "]}",
        "{\"Status\":0,\"TC\":true,\"Answer\":[" + a(HOST, 1, "93.184.216.34", 60) + "]}",
        "{\"Status\":0}",
        "{\"Status\":0,\"Answer\":[" + a("other.example", 1, "93.184.216.34", 60) + ","
            + a(HOST, 28, "93.184.216.34", 60) + "," + a(HOST, 1, "256.1.1.1", 60) + ","
            + a(HOST, 1, "1.2.3", 60) + "," + a(HOST, 1, "1.2.3.x", 60) + ","
            + a(HOST, 1, "127.0.0.1", 60) + "," + a(HOST, 1, "10.0.0.1", 60) + ","
            + a(HOST, 1, "172.16.0.1", 60) + "," + a(HOST, 1, "192.168.1.1", 60) + ","
            + a(HOST, 1, "169.254.1.1", 60) + "," + a(HOST, 1, "224.0.0.1", 60) + ","
            + a(HOST, 1, "0.0.0.0", 60) + "]}"}) {
      try {
        IndonesiaDns63.parseAnswer(refused);
        fail(refused);
      } catch (Exception expected) {
        assertTrue(expected.toString(), expected instanceof java.io.IOException);
      }
    }
    // The first record's name has a trailing dot and still counts. Its last octet 1 repeats in the
    // loop, so the duplicate is dropped, and the eight kept end in 1 to 8.
    StringBuilder many = new StringBuilder("{\"Status\":0,\"Answer\":[" + a(HOST + ".", 1, "93.184.216.1", 900));
    for (int i = 1; i <= 10; i++) many.append(",").append(a(HOST, 1, "93.184.216." + i, 86_400));
    IndonesiaDns63.DnsAnswer answer = IndonesiaDns63.parseAnswer(many + "]}");
    assertEquals(8, answer.addresses.size());
    assertEquals("api.server.example/93.184.216.8", answer.addresses.get(7).toString());
    // TTLs of 900 and 86400 come out as 300, while 42 is kept, so the reported TTL is held to at
    // most 300 seconds.
    assertEquals(300, answer.ttlSeconds);
    assertEquals(42, IndonesiaDns63.parseAnswer(
        "{\"Status\":0,\"TC\":false,\"Answer\":[" + a(HOST, 1, "93.184.216.34", 42) + "]}").ttlSeconds);
  }

  @Test public void otherHostsAndPortsConnectPlainly() throws Exception {
    for (String url : new String[] {"https://diagnostics.example/", "https://api.server.example:8443/",
        "http://api.server.example/"}) {
      // Another host, a non-default port or plain http each gets a connection that is not
      // OkHttp's.
      assertFalse(url, IndonesiaDns63.open(new URL(url)).getClass().getName().startsWith("okhttp3."));
    }
  }

  static String a(String name, int type, String data, int ttl) {
    // Builds one Answer record with name, type, TTL and data fields.
    return "{\"name\":\"" + name + "\",\"type\":" + type + ",\"TTL\":" + ttl + ",\"data\":\"" + data + "\"}";
  }
}
