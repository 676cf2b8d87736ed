/*
 * Fixes what maskUrl hides in a URL: the two path segments that carry credentials and the values
 * of sensitive query parameters. The host and the stream number stay readable.
 */
package com.brarovex.brarovex_gold

import org.junit.Assert.assertEquals
import org.junit.Test

class MasqueUrlTest {
    @Test
    fun masqueLesIdentifiantsDuChemin() {
        assertEquals("http://h.tv:8080/live/***/***/123.ts", MasqueUrl.maskUrl("http://h.tv:8080/live/bob/s3cr3t/123.ts"))
        assertEquals("http://h.tv/series/***/***/9.mkv", MasqueUrl.maskUrl("http://h.tv/series/bob/pw/9.mkv"))
        // Sans mot-clé : deux segments suivis d'un numéro de flux, hôte IPv4 laissé lisible.
        assertEquals("http://10.1.2.3:80/***/***/456.m3u8?x=1", MasqueUrl.maskUrl("http://10.1.2.3:80/bob/pw/456.m3u8?x=1"))
        // Three segments with no numeric stream at the end are left untouched.
        assertEquals("http://h.tv/a/b/c/notes", MasqueUrl.maskUrl("http://h.tv/a/b/c/notes"))
    }

    @Test
    fun masqueLesParametresNommesEtLesIpv4DeLaRequete() {
        assertEquals(
            "http://1.2.3.4/get.php?username=***&password=***&Token=***&ip=***&from=***&keep=5#f",
            MasqueUrl.maskUrl("http://1.2.3.4/get.php?username=bob&password=pw&Token=t0k&ip=10.0.0.1&from=192.168.1.20&keep=5#f"),
        )
        // « token » n'est masqué qu'en tête de paramètre ; la valeur s'arrête au « # ».
        assertEquals("http://h/x?mytoken=a&sig=***#t=1", MasqueUrl.maskUrl("http://h/x?mytoken=a&sig=zz#t=1"))
        // An IPv4 host is kept, since only IPv4 values in the query are masked. null and empty
        // input both give an empty string.
        assertEquals("http://8.8.4.4/x/y", MasqueUrl.maskUrl("http://8.8.4.4/x/y"))
        assertEquals("", MasqueUrl.maskUrl(null))
        assertEquals("", MasqueUrl.maskUrl(""))
    }
}
