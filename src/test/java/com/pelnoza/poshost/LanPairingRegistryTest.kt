/*
 * Tests LanPairingRegistry over an in-memory string that serves as its storage, and also tests
 * mergeLanPeerLists. Each registry() call makes a new instance over the same string, so whatever a
 * later instance reads must have been saved as text by an earlier one.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class LanPairingRegistryTest {

    /**
     * Every registry() instance in a test shares this string, and JUnit makes a new test object
     * for each test, so it starts empty each time.
     */
    private var stored = ""
    private fun registry() = LanPairingRegistry(load = { stored }, save = { stored = it })

    @Test
    fun sessionAndPeersPersistAcrossInstancesAndPeersAreReplacedById() {
        // A fresh registry lists no session key.
        assertFalse(registry().list().has("session"))
        registry().startSession("1234", "tok", "10.0.0.5", 9275)
        registry().configure(JSONObject().put("id", "a").put("status", "pending"))
        registry().configure(JSONObject().put("id", "b").put("status", "pending"))
        // Configuring "a" again replaces its entry in place, so two peers remain and the first is
        // now approved.
        registry().configure(JSONObject().put("id", "a").put("status", "approved"))

        val listed = registry().list()
        assertEquals("1234", listed.getJSONObject("session").getString("pin"))
        assertEquals(9275, listed.getJSONObject("session").getInt("port"))
        val peers = listed.getJSONArray("peers")
        assertEquals(2, peers.length())
        assertEquals("approved", peers.getJSONObject(0).getString("status"))
    }

    @Test
    fun blankPinOrTokenIsRefusedAndNothingIsSaved() {
        assertThrows(IllegalArgumentException::class.java) { registry().startSession(" ", "tok", "10.0.0.5", 9275) }
        assertThrows(IllegalArgumentException::class.java) { registry().startSession("1234", "", "10.0.0.5", 9275) }
        // Both refusals come before any save, so the stored text stays empty.
        assertEquals("", stored)
    }

    @Test
    fun mergeKeepsRegistrySessionAndOnlyPeersAndServerCopyWins() {
        val reg = registry()
        reg.startSession("1234", "tok", "10.0.0.5", 9275)
        reg.configure(JSONObject().put("id", "a").put("status", "pending"))
        reg.configure(JSONObject().put("id", "local").put("status", "approved"))
        val server = JSONObject().put(
            "peers",
            JSONArray().put(JSONObject().put("id", "a").put("status", "approved")).put(JSONObject().put("id", "s")),
        )

        // Session comes from the registry; for a shared id the server's copy wins, and peers only
        // one side has are kept.
        val merged = mergeLanPeerLists(reg.list(), server)

        assertEquals("tok", merged.getJSONObject("session").getString("token"))
        val byId = merged.getJSONArray("peers").let { peers ->
            (0 until peers.length()).associate { peers.getJSONObject(it).getString("id") to peers.getJSONObject(it) }
        }
        // The ids form a union: "a" is on both sides, "local" is only in the registry and "s" is
        // only on the server.
        assertEquals(setOf("a", "local", "s"), byId.keys)
        assertEquals("approved", byId.getValue("a").getString("status"))
    }
}
