/*
 * Holds a fixed table of AI providers and offered languages, checks that a user-supplied base
 * address is HTTPS with a host, and sends one POST request, returning the status code and the raw
 * response text. Each postRequest call opens, uses and closes its own connection, so no state is
 * shared between calls.
 */
package app.webview

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Client HTTP des fournisseurs d'IA : liste des fournisseurs et des langues,
 * contrôle de l'adresse de base et envoi des requêtes POST.
 */
internal object LlmClient {
    /**
     * Mistral and the custom "perso" entry share the last field value "openai" with OpenAI, and
     * the custom entry carries empty address and model strings.
     */
    val PROVIDERS = listOf(
        Provider("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini", "openai"),
        Provider("anthropic", "Anthropic", "https://api.anthropic.com/v1", "claude-haiku-4-5", "anthropic"),
        Provider("mistral", "Mistral", "https://api.mistral.ai/v1", "mistral-small-latest", "openai"),
        Provider("gemini", "Google Gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash", "gemini"),
        Provider("perso", "Adresse compatible OpenAI personnalisée", "", "", "openai"),
    )

    /**
     * Linear search in list order; returns null for an unknown id.
     */
    fun findProvider(id: String): Provider? = PROVIDERS.find { it.id == id }

    /** Langues proposées : code de langue vers son nom anglais. */
    val LANGUAGES: Map<String, String> = mapOf(
        "fr" to "French",
        "en" to "English",
        "ar" to "Arabic",
        "sw" to "Swahili",
        "pt" to "Portuguese",
    )

    /** Vrai seulement pour une adresse HTTPS dont l'hôte est présent. */
    fun isHttpsUrl(adresse: String): Boolean {
        // A string that URI rejects gives false instead of throwing; trimming first lets
        // surrounding whitespace pass.
        val uri = runCatching { URI(adresse.trim()) }.getOrNull() ?: return false
        return uri.host != null && uri.scheme?.lowercase() == "https"
    }

    /**
     * Envoie la requête. Retourne `code HTTP` + corps de réponse brut,
     * tronqué à 2 000 000 caractères.
     */
    fun postRequest(request: LlmRequest): Pair<Int, String> {
        // A malformed URL throws here, before the try, so there is nothing yet to disconnect.
        val connection = URL(request.url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.doOutput = true
            // Redirects are not followed, so a 3xx status is returned to the caller as is.
            connection.instanceFollowRedirects = false
            for ((name, value) in request.headers) connection.setRequestProperty(name, value)
            connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            // errorStream may be null, which yields an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The whole text is read first; the cap counts characters, not bytes.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?.take(2_000_000)
                ?: ""

            code to body
        } finally {
            // Runs even when writing or reading throws; the exception still reaches the caller.
            connection.disconnect()
        }
    }
}
