/*
 * Fills the view with the activity's background colour, then draws a radial gradient centred
 * horizontally at 35% of the height, fading from dark green into that same colour.
 */
package dev.elias.cast22

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

internal class GradientView(private val activity: MainActivity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(activity.background)
        // A soft green radial wash that fades into the background colour.
        paint.shader = RadialGradient(
            width / 2f,
            height * 0.35f,
            width * 0.5f,
            intArrayOf(Color.rgb(30, 35, 24), activity.background),
            null,
            Shader.TileMode.CLAMP
        )
        // Beyond radius width/2, CLAMP keeps the background colour, so this full-size rect blends
        // into the fill.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
    }
}
