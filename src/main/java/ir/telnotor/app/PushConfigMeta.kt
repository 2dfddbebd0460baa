/*
 * Groups push settings; built with no arguments, push stays disabled.
 */
package ir.telnotor.app

data class PushConfigMeta(
    val enabled: Boolean = false,
    val channel: String = "yadakimashhad",
    val api: String = "",
    val pollUrl: String = "",
    val registerUrl: String = "",
)
