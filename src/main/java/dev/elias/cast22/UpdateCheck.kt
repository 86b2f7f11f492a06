/*
 * Asks a fixed HTTPS endpoint for a newer release and turns its JSON reply into a ReleaseUpdate.
 * fetch opens the connection, readBody reads the size-capped reply within a deadline, and parse
 * decodes and checks it, with parseInteger validating numeric fields. Any failure on this path,
 * whether network, size, time or a rule not met, ends as null from fetch or parse rather than an
 * exception.
 */
package dev.elias.cast22

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.json.JSONTokener

internal object UpdateCheck {
    const val ENDPOINT = "https://updates.example/api/version"
    const val PACKAGE_ID = "com.example.cast22"
    /**
     * Byte cap (32 KiB) used both by readBody's running total and by parse's input check.
     */
    const val MAX_BYTES = 32 * 1024

    @JvmStatic
    fun parse(body: ByteArray, installedCode: Long, sdk: Int): ReleaseUpdate? =
        try {
            require(body.size <= MAX_BYTES)
            // A strict decoder makes invalid UTF-8 throw instead of being replaced, so a damaged
            // body is rejected.
            val strict = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val text = strict.decode(ByteBuffer.wrap(body)).toString()
            val tokener = JSONTokener(text)
            val release = tokener.nextValue() as? JSONObject
                ?: error("Expected release object")
            // Nothing may follow the release object.
            require(tokener.nextClean() == '\u0000')
            require(parseInteger(release, "schemaVersion") == 1)
            require(release["packageId"] == PACKAGE_ID)
            val code = parseInteger(release, "versionCode").also {
                // Only strictly newer codes pass: installed 5 and offered 5 gives null.
                require(it > installedCode)
            }
            require(parseInteger(release, "minSdk") <= sdk)
            // The String cast throws for a missing or non-string value, and the catch turns that
            // into null.
            val name = release["versionName"] as String
            require(name.isNotBlank() && name.length <= 40 &&
                name.none { it.isISOControl() })
            val url = release["apkUrl"] as String
            val uri = URI(url)
            require(uri.scheme == "https" && uri.host == "updates.example")
            // -1 means no explicit port, and 443 is the HTTPS default, so both reach the same
            // server.
            require(uri.port == -1 || uri.port == 443)
            require(
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
            )
            require(uri.path.startsWith("/downloads/") && uri.path.endsWith(".apk"))
            val digest = release["sha256"] as String
            require(digest.matches(Regex("[0-9a-fA-F]{64}")))
            // Notes are optional: an absent or non-string value becomes empty, unlike the required
            // fields above.
            val notes = release.opt("releaseNotes") as? String ?: ""
            require(notes.length <= 2_000 && notes.none {
                it.isISOControl() &&
                    it != '\n' && it != '\t' && it != '\r'
            })
            ReleaseUpdate(name, code, url, notes, digest)
        } catch (_: Exception) {
            null
        }

    private fun parseInteger(release: JSONObject, key: String): Int {
        val value = release[key]
        // Only JSON integers pass; values such as 1.0 or "3" arrive as Double or String and are
        // rejected.
        require(value is Int || value is Long)
        val long = (value as Number).toLong()
        // Zero, negatives and values above Int.MAX_VALUE fail, so the toInt below cannot truncate.
        require(long in 1..Int.MAX_VALUE)
        return long.toInt()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readBody(
        input: InputStream,
        contentLength: Long,
        deadline: Long = Long.MAX_VALUE
    ): ByteArray {
        // An unknown length (-1) passes here; the loop below still enforces the cap.
        require(contentLength <= MAX_BYTES)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            // Checked only between reads, so a single blocked read is not cut short by the
            // deadline.
            require(SystemClock.elapsedRealtime() < deadline)
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never exceeds MAX_BYTES: 30,000 held plus
            // 4,096 read is over 32,768 and throws.
            require(output.size() + read <= MAX_BYTES)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    @JvmStatic
    fun fetch(installedCode: Long, sdk: Int): ReleaseUpdate? {
        var connection: HttpsURLConnection? = null
        return try {
            connection = (URL(ENDPOINT).openConnection() as HttpsURLConnection).apply {
                requestMethod = "GET"
                // A 3xx reply is not followed, so it fails the HTTP_OK check and yields null.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 3_000
                readTimeout = 3_000
                setRequestProperty("Accept", "application/json")
                // Asks for an uncompressed body, so the bytes counted by readBody are the bytes
                // parse decodes.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "22Cast")
            }
            // Set before responseCode sends the request, so waiting for the response also uses up
            // the 5 s budget.
            val deadline = SystemClock.elapsedRealtime() + 5_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = connection.inputStream.use {
                readBody(it, connection.contentLengthLong, deadline)
            }
            parse(body, installedCode, sdk)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit, including the early return for a non-200 status.
            connection?.disconnect()
        }
    }
}
