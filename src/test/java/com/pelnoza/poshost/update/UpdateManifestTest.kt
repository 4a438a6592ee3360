package com.pelnoza.poshost.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateManifestTest {
    private val manifest = UpdateManifest.parse(
        """{"cashier": {"packageName": "com.pelnoza.poshost", "versionCode": 20, "versionName": "2.0",
            "fileName": "cashier-20.apk", "url": "http://127.0.0.1/cashier-20.apk", "size": 10,
            "sha256": "ab", "required": true, "notes": {"th": "t", "en": "e", "zh": "z"}}}""",
    )

    @Test
    fun decideComparesTheChannelEntryWithTheInstalledVersion() {
        val entry = manifest.entry(TerminalChannel.CASHIER)
        assertEquals(UpdateEntry.Notes("t", "e", "z"), entry.notes)
        assertEquals(UpdateDecision.Available(entry), manifest.decide(TerminalChannel.CASHIER, 19))
        assertEquals(UpdateDecision.UpToDate(entry), manifest.decide(TerminalChannel.CASHIER, 20))
        assertEquals(UpdateDecision.DowngradeRefused(entry), manifest.decide(TerminalChannel.CASHIER, 21))
    }

    @Test
    fun aMissingChannelThrows() {
        assertThrows(IllegalArgumentException::class.java) { manifest.entry(TerminalChannel.WAITER) }
        assertThrows(IllegalArgumentException::class.java) { manifest.decide(TerminalChannel.WAITER, 1) }
    }

    @Test
    fun onlyTheWaiterRoleReadsTheWaiterChannel() {
        assertEquals(TerminalChannel.WAITER, TerminalChannel.fromRole("waiter"))
        assertEquals(TerminalChannel.CASHIER, TerminalChannel.fromRole("pos"))
    }
}
