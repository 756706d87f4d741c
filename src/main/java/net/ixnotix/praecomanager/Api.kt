package net.ixnotix.praecomanager

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The app's HTTP client. Authenticated requests carry `Authorization: Bearer <token>`; a 401 on
 * them means the session is over. Replies are JSON with a boolean `ok` and, on failure, `error`.
 */
object Api {
    /** Server root without a trailing slash; the `praeco.baseUrl` system property overrides it. */
    var baseUrl: String = System.getProperty("praeco.baseUrl") ?: Config.BASE_URL

    private const val TIMEOUT_MS = 30_000
    private const val JSON = "application/json; charset=utf-8"
    private const val FORM = "application/x-www-form-urlencoded; charset=utf-8"

    /** A successful sign-in; [languageCode] is "" when the user follows the site language. */
    class LoginResult(val token: String, val userId: Int, val name: String, val languageCode: String)

    /** GET; the body text as sent, even when it reports `ok: false`. */
    fun get(path: String, authenticated: Boolean = true, timeoutMs: Int = TIMEOUT_MS): String =
        open("GET", path, null, null, timeoutMs, authenticated).inputStream.use { String(it.readBytes()) }

    /** JSON POST; the reply, or [ApiException] with the server's `error` as message. */
    fun call(path: String, body: JSONObject, timeoutMs: Int = TIMEOUT_MS): JSONObject =
        reply(open("POST", path, JSON, body.toString().toByteArray(), timeoutMs))

    /** Form POST; keys may repeat (`timeslots[]`). */
    fun postForm(path: String, fields: List<Pair<String, String>>, timeoutMs: Int = TIMEOUT_MS): JSONObject =
        reply(open("POST", path, FORM, form(fields), timeoutMs))

    /** Multipart POST: the text [fields] and one file part named [fieldName]. */
    fun upload(path: String, fieldName: String, fileName: String, mime: String, file: File,
               fields: List<Pair<String, String>> = emptyList()): JSONObject {
        val boundary = "praeco" + System.nanoTime()
        val out = ByteArrayOutputStream()
        fun head(name: String, extra: String) =
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$extra\r\n\r\n".toByteArray())
        for ((k, v) in fields) { head(k, ""); out.write("$v\r\n".toByteArray()) }
        head(fieldName, "; filename=\"$fileName\"\r\nContent-Type: $mime")
        out.write(file.readBytes())
        out.write("\r\n--$boundary--\r\n".toByteArray())
        return reply(open("POST", path, "multipart/form-data; boundary=$boundary", out.toByteArray(), TIMEOUT_MS))
    }

    /** GET (POST when [body] is given) a file into `cacheDir/downloads/<fileName>`. */
    fun download(path: String, fileName: String, body: JSONObject? = null): Download {
        val c = if (body == null) open("GET", path, null, null, TIMEOUT_MS)
            else open("POST", path, JSON, body.toString().toByteArray(), TIMEOUT_MS)
        val mime = c.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
        val bytes = c.inputStream.use { it.readBytes() }
        // A JSON answer instead of the file reports an error.
        if (mime == "application/json") reply(bytes)
        val file = File(File(ManagerApp.instance.cacheDir, "downloads").apply { mkdirs() }, fileName)
        file.writeBytes(bytes)
        return Download(fileName, mime, file)
    }

    /** Signs in; a refusal throws [ApiException] whose code is the server's error. */
    fun login(username: String, password: String): LoginResult {
        val c = open("POST", "${Config.AUTH_PATH}?op=login", FORM,
            form(listOf("username" to username, "password" to password)), TIMEOUT_MS, authenticated = false)
        val o = JSONObject(c.inputStream.use { String(it.readBytes()) })
        if (!o.optBoolean("ok")) {
            val code = o.optString("error")
            throw ApiException(code, code)
        }
        return LoginResult(o.getString("token"), o.getInt("user_id"), o.optString("name"), o.optString("language_code"))
    }

    /** Ends [token] on the server. */
    fun logout(token: String?) {
        open("POST", "${Config.AUTH_PATH}?op=logout", FORM, ByteArray(0), TIMEOUT_MS, token = token).disconnect()
    }

    private fun form(fields: List<Pair<String, String>>) =
        fields.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
            .toByteArray()

    private fun reply(c: HttpURLConnection): JSONObject = reply(c.inputStream.use { it.readBytes() })

    private fun reply(bytes: ByteArray): JSONObject {
        val o = JSONObject(String(bytes))
        if (!o.optBoolean("ok")) throw ApiException(o.optString("error"))
        return o
    }

    /** Sends the request; 401 on an authenticated one ends the session, other non-2xx are server errors. */
    private fun open(method: String, path: String, type: String?, body: ByteArray?, timeoutMs: Int,
                     authenticated: Boolean = true, token: String? = Session.getToken()): HttpURLConnection {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = TIMEOUT_MS
        c.readTimeout = timeoutMs
        if (authenticated && token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
        }
        val status = c.responseCode
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED && authenticated) throw SessionExpiredException()
        if (status !in 200..299) throw ApiException("server_error", "server_error", status)
        return c
    }
}
