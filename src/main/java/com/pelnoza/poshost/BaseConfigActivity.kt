/*
 * Shows a setup form prefilled from ConfigStore and, on save, checks the cloud URL, writes every
 * field through ConfigStore.save and moves on to MainActivity. A subclass only picks the profile:
 * the cashier profile saves with self-host on and the POS role, and any other profile saves with
 * self-host off and the waiter role. A rejected cloud URL or a failed save keeps the form open and
 * shows a toast.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

/** The setup form: the core host, ports, store note, cloud URL and licence token for [terminalAppProfile]. */
abstract class BaseConfigActivity : Activity() {
    abstract val terminalAppProfile: TerminalAppProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        val store = ConfigStore(this)
        // Each field is filled from the stored value, and a null stored value shows as an empty
        // box.
        val host = field(R.id.config_host, store.host())
        val uiPort = field(R.id.config_ui_port, store.uiPort().toString())
        val lanPort = field(R.id.config_lan_port, store.lanPort().toString())
        val storeNote = field(R.id.config_store_note, store.storeNote())
        val cloudBase = field(R.id.config_cloud_base, store.cloudBase())
        val licenseToken = field(R.id.config_license_token, store.licenseToken())
        requireViewById<View>(R.id.config_save).setOnClickListener {
            val cloud = cloudBase.text.toString()
            // A blank cloud URL skips the check. Only non-blank text has to pass isValidCloudBase.
            if (cloud.isNotBlank() && !ConfigStore.isValidCloudBase(cloud)) {
                Toast.makeText(this, R.string.config_cloud_invalid, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val cashier = terminalAppProfile == TerminalAppProfile.CASHIER
            // Port text that is not a number reaches save as null through toIntOrNull, so "80a"
            // becomes null. ConfigStore decides what a null port means.
            val saved = store.save(
                host = host.text.toString(),
                uiPort = uiPort.text.toString().toIntOrNull(),
                lanPort = lanPort.text.toString().toIntOrNull(),
                storeNote = storeNote.text.toString(),
                selfHost = cashier,
                cloudBase = cloud,
                licenseToken = licenseToken.text.toString(),
                terminalRole = if (cashier) ConfigStore.ROLE_POS else ConfigStore.ROLE_WAITER,
            )
            // When save returns false, the host-invalid message is shown whichever field caused
            // it, and the form stays open.
            if (!saved) {
                Toast.makeText(this, R.string.config_host_invalid, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, MainActivity::class.java))
            // finish takes the form off the back stack, so Back from MainActivity does not return
            // to it.
            finish()
        }
    }

    private fun field(id: Int, value: String?): EditText =
        requireViewById<EditText>(id).apply { setText(value.orEmpty()) }
}
