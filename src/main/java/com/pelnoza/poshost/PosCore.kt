package com.pelnoza.poshost

/**
 * Bridge to the bundled native POS core (libvdamo_v5_pos_lib.so).
 * Load failures are recorded instead of thrown.
 */
object PosCore {

    @Volatile
    private var loaded = false

    @Volatile
    private var loadError: Throwable? = null

    /**
     * Runs once, on first access to the object. A load failure is kept instead of thrown, so
     * isAvailable() stays false.
     */
    init {
        try {
            System.loadLibrary("pelnoza_v5_pos_lib")
            loaded = true
        } catch (t: Throwable) {
            loadError = t
        }
    }

    /**
     * Callers should check this before any external call. Without the loaded library those calls
     * throw UnsatisfiedLinkError.
     */
    fun isAvailable(): Boolean = loaded

    fun loadError(): Throwable? = loadError

    /**
     * Starts the native core with its database path, port, cloud base URL,
     * licence token and the menu and cashier seed JSON.
     */
    external fun startCore(
        dbPath: String,
        port: Int,
        cloudBase: String,
        licenseToken: String,
        seedMenuJson: String,
        seedCashierJson: String,
    )

    /**
     * Asks the native core to run one sync pass and returns its result.
     */
    external fun triggerSync(): Boolean

    /**
     * Whether sync is enabled in the native core.
     */
    external fun isSyncEnabled(): Boolean
}
