/*
 * Cashier configuration screen: BaseConfigActivity run with the CASHIER terminal profile.
 */
package com.pelnoza.poshost

class ConfigActivity : BaseConfigActivity() {
    override val terminalAppProfile: TerminalAppProfile = TerminalAppProfile.CASHIER
}
