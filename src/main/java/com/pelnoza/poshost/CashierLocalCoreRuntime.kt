/*
 * Implements LocalCoreRuntime by forwarding every call to the embedded PosCore bridge and
 * returning its result; it keeps no state of its own.
 */
package com.pelnoza.poshost

/** [LocalCoreRuntime] backed by the embedded [PosCore] bridge. */
internal object CashierLocalCoreRuntime : LocalCoreRuntime {
    override val isAvailable: Boolean
        get() = PosCore.isAvailable()

    override fun loadError(): Throwable? = PosCore.loadError()

    /**
     * Arguments go to PosCore.startCore in the same order, with no checks here.
     */
    override fun startCore(dbPath: String, port: Int, cloudBase: String, licenseToken: String, seedMenuJson: String, seedCashierJson: String) {
        PosCore.startCore(dbPath, port, cloudBase, licenseToken, seedMenuJson, seedCashierJson)
    }

    override fun triggerSync(): Boolean = PosCore.triggerSync()

    override fun isSyncEnabled(): Boolean = PosCore.isSyncEnabled()
}
