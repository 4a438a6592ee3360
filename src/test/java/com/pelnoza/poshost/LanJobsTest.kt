/*
 * Runs LAN pairing and peer setup through the bridge against a LanCoreStandIn on a local port,
 * then stops that core. listLanPeers still returns the same peers, now marked as cached, so
 * whatever configureLanPeer did was also kept locally.
 */
package com.pelnoza.poshost

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import poscore.LanCoreStandIn

@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    @Test
    fun pairingConfiguresAndListsPeersThroughTheCoreAndFallsBackToTheRegistry() {
        // Port 0 lets the system pick a free port, which is read back and saved as the LAN port so
        // the host reaches this core.
        val core = LanCoreStandIn().start(0)
        val port = core.port()
        configureSelfHost(lanPort = port)
        val host = Host()

        val started = host.call("startLanPairing", JSONObject().put("pin", "4321").put("token", "pair-token"))
        assertEquals(started.toString(), "lan.pairingStarted", started.getString("messageKey"))
        // The pairing payload advertises the device's current IPv4 address, so that address must
        // exist for the check to mean anything.
        assertNotNull(currentLanIpv4())
        assertEquals(currentLanIpv4(), started.getJSONObject("payload").getString("host"))
        assertEquals(port, started.getJSONObject("payload").getInt("port"))
        // A blank pin is refused with LAN_PAIRING_FAILED.
        assertEquals("LAN_PAIRING_FAILED", host.call("startLanPairing", JSONObject().put("pin", " ").put("token", "t")).getString("errorCode"))

        for ((peer, status) in listOf("waiter-1" to "approved", "waiter-2" to "blocked")) {
            val configured = host.call("configureLanPeer", JSONObject().put("peerId", peer).put("status", status))
            assertEquals(configured.toString(), "lan.peerConfigured", configured.getString("messageKey"))
        }
        val listed = host.call("listLanPeers")
        assertEquals("lan.peersReady", listed.getString("messageKey"))
        assertEquals(mapOf("waiter-1" to "approved", "waiter-2" to "blocked"), statuses(listed))

        // With the core stopped, the answer comes from the registry and is marked lan.peersCached
        // instead of lan.peersReady.
        core.stop()
        val cached = host.call("listLanPeers")
        assertEquals("lan.peersCached", cached.getString("messageKey"))
        assertEquals(mapOf("waiter-1" to "approved", "waiter-2" to "blocked"), statuses(cached))
    }

    /**
     * Maps each listed peer's id to its status.
     */
    private fun statuses(result: JSONObject): Map<String, String> {
        val peers = result.getJSONObject("payload").getJSONArray("peers")
        return (0 until peers.length()).map(peers::getJSONObject).associate { it.getString("id") to it.getString("status") }
    }
}
