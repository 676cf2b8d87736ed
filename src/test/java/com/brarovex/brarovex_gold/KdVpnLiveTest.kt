package com.brarovex.brarovex_gold

import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KdVpnLiveTest {
    @Test
    fun etatOffLaisseLUrl() {
        val ctx = RuntimeEnvironment.getApplication()
        val f = File(ctx.filesDir, KdVpnLive.FICHIER)
        KdVpnLive.ecrireEtat(f, "off")
        assertEquals("http://a/b.ts", KdVpnLive.reecrire(ctx, "http://a/b.ts"))
        KdVpnLive.ecrireEtat(f, "tout")
        assertTrue(KdVpnLive.reecrire(ctx, "http://a/b.ts").startsWith("http://127.0.0.1:"))
    }
}
