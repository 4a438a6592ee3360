package com.pelnoza.poshost

/**
 * A null profile passes a null address to the check and never needs USB permission.
 */
object PrinterCapabilityPolicy {
    /**
     * Reports the label printer as available when the given check accepts the
     * profile's address.
     */
    fun labelStatus(
        profile: LocalPrinterProfileStore.Profile?,
        isAvailable: (String?) -> Boolean,
    ): String = if (isAvailable(profile?.address)) "available" else "unavailable"

    /**
     * USB permission is needed only for a USB profile where TSPL was detected
     * but the printer is not yet available.
     */
    fun needsUsbPermission(
        profile: LocalPrinterProfileStore.Profile?,
        tsplDetected: Boolean,
        available: Boolean,
    ): Boolean = profile?.transport == "usb" && tsplDetected && !available
}
