package com.cytavan.next

import android.content.Context
import android.content.Intent
import android.net.VpnService

/** The Deep clean VPN's consent: ADB work waits until the user has approved the app's VPN. */
object AdbTunnel {
    /** The system's consent screen for the app's VPN, or null when the consent is already given. */
    fun prepareVpnConsent(context: Context): Intent? = VpnService.prepare(context)
}
