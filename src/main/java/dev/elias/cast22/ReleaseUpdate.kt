/*
 * Holds one release's fields as accepted by UpdateCheck.parse.
 */
package dev.elias.cast22

internal data class ReleaseUpdate(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val releaseNotes: String,
    val sha256: String
)
