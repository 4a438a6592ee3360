package com.pelnoza.poshost

/** The native POS core as the host and [PosBridge] use it. */
interface LocalCoreRuntime {
    val isAvailable: Boolean

    fun loadError(): Throwable?

    fun startCore(dbPath: String, port: Int, cloudBase: String, licenseToken: String, seedMenuJson: String, seedCashierJson: String)

    fun triggerSync(): Boolean

    fun isSyncEnabled(): Boolean
}
