/*
 * Splash settings, which by default are enabled with an empty image URL and background color.
 */
package ir.telnotor.app

data class SplashConfig(
    val enabled: Boolean = true,
    val imageUrl: String = "",
    val bgColor: String = "",
)
