package com.cytavan.app.runtime

/** Values the build carries, filled by the app's start. */
object RuntimeConfig {
    /** The install token the build carries (R.string.device_token); null or empty when it carries none. */
    @Volatile var deviceToken: String? = null
}
