package ir.telnotor.app

/** One message from the site's push API, as PushRepository parses it. */
data class PushMessage(
    val id: Long,
    val title: String,
    val body: String,
    val url: String,
    val imageUrl: String,
    val eventType: String,
)
