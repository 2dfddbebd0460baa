/*
 * Same push fields as PushConfigMeta, without defaults: callers supply each.
 */
package ir.telnotor.app

data class PushEndpoints(
    val enabled: Boolean,
    val channel: String,
    val api: String,
    val pollUrl: String,
    val registerUrl: String,
)
