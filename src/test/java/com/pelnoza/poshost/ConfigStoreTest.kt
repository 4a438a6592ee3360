/*
 * Checks how ConfigStore validates hosts and cloud URLs, and how the saved terminal role decides
 * which profile counts as configured and which start and LAN URLs are derived. The second test
 * saves through one store in sequence, so each save starts from what the save before it left.
 */
package com.pelnoza.poshost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application that ConfigStore(app()) reads from and writes to.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    @Test
    fun hostsAndCloudUrlsAreCheckedAsSaved() {
        assertTrue(ConfigStore.isValidHost(" pos-core.local "))
        // Each rejected host is the assertion message, so a failure names the string that got
        // through. A port suffix, a scheme, a space, a leading hyphen, a trailing dot and a
        // non-ASCII letter are all refused.
        for (bad in listOf("", "a b", "host:9200", "http://h", "-h", "h.", "hôst")) assertFalse(bad, ConfigStore.isValidHost(bad))
        // Full-width letters and punctuation become ASCII and the ideographic space is trimmed,
        // but the host keeps its case.
        assertEquals("https://Cloud.test/x", ConfigStore.normalizeCloudBase(" ＨＴＴＰＳ：／／Cloud.test/x　"))
        assertEquals("cloud.test", ConfigStore.normalizeCloudBase("cloud.test"))
        assertTrue(ConfigStore.isValidCloudBase("ｈｔｔｐ://cloud.test:9090"))
        // "$bad" turns null into the text "null", so the failure message is never null.
        for (bad in listOf(null, " ", "ftp://x", "cloud.test", "https://user@cloud.test", "https://")) assertFalse("$bad", ConfigStore.isValidCloudBase(bad))
    }

    @Test
    fun theRoleDecidesWhatIsConfiguredAndWhereTheUiLives() {
        val store = ConfigStore(app())
        // A refused save leaves the store unconfigured.
        assertFalse(store.save("bad host", null, null, null, terminalRole = ConfigStore.ROLE_WAITER))
        assertFalse(store.isConfigured())

        // The second argument, 70000, does not reach the start URL, which uses DEFAULT_UI_PORT.
        // The note is stored trimmed.
        assertTrue(store.save("10.0.0.5", 70000, 9300, " note ", terminalRole = ConfigStore.ROLE_WAITER))
        assertTrue(store.isConfiguredFor(TerminalAppProfile.WAITER))
        assertFalse(store.isConfiguredFor(TerminalAppProfile.CASHIER))
        assertEquals("waiter", store.damoRole())
        assertEquals("http://10.0.0.5:${ConfigStore.DEFAULT_UI_PORT}", store.derivedStartUrl())
        assertEquals("http://10.0.0.5:9300", store.derivedLanBaseUrl())
        assertEquals("note", store.storeNote())

        // The unknown role "admin" does not replace the waiter role saved before it.
        assertTrue(store.save("h1", null, null, null, selfHost = false, terminalRole = "admin"))
        assertEquals(ConfigStore.ROLE_WAITER, store.terminalRole())
        assertTrue(store.save("", null, null, null, selfHost = true, cloudBase = " ", licenseToken = " "))
        assertTrue(store.isConfiguredFor(TerminalAppProfile.CASHIER))
        assertEquals("cashier", store.damoRole())
        assertEquals(ConfigStore.SELF_HOST_UI_URL, store.derivedStartUrl())
        assertEquals("http://127.0.0.1:${ConfigStore.DEFAULT_LAN_PORT}", store.derivedLanBaseUrl())
        assertNull(store.cloudBase())
        assertNull(store.licenseToken())
    }
}
