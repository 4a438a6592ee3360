/*
 * Cashier host activity: supplies the cashier terminal profile and the cashier local core runtime
 * to the shared base activity.
 */
package com.pelnoza.poshost

class MainActivity : BaseHostActivity() {
    override val terminalAppProfile = TerminalAppProfile.CASHIER
    override val localCoreRuntime: LocalCoreRuntime = CashierLocalCoreRuntime
}
