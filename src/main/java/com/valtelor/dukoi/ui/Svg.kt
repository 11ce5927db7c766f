/*
 * Loads an SVG file from app assets and optionally rewrites its currentColor references to a fixed
 * tint. It parses the result once into a Picture and draws it centred and uniformly scaled inside
 * a square Canvas. Icon maps a name to an icons/ asset path.
 */
package com.valtelor.dukoi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.caverock.androidsvg.SVG

/**
 * Renders an SVG asset. Tinted icons pass [tint] to replace
 * currentColor. Parsed once per (asset, tint) and fit to [size] square.
 */
@Composable
fun Svg(asset: String, size: Dp, modifier: Modifier = Modifier, tint: Color? = null) {
    val context = LocalContext.current
    val picture = remember(asset, tint) {
        val svgText = context.assets.open(asset).bufferedReader().use { it.readText() }
        val text = if (tint != null) {
            // Keeps only the RGB bits and formats them as six hex digits, so opaque red 0xFFFF0000
            // becomes #FF0000; the tint's alpha is dropped.
            svgText.replace("currentColor", "#%06X".format(tint.toArgb() and 0xFFFFFF))
        } else {
            svgText
        }
        SVG.getFromString(text).renderToPicture()
    }
    Canvas(modifier = modifier.size(size)) {
        val canvas = drawContext.canvas.nativeCanvas
        // Uniform scale that fits the whole picture inside the canvas, so a 24x24 picture in a
        // 48x48 canvas gives s = 2.
        val s = minOf(this.size.width / picture.width, this.size.height / picture.height)
        canvas.save()
        canvas.translate(
            (this.size.width - picture.width * s) / 2f,
            (this.size.height - picture.height * s) / 2f,
        )
        canvas.scale(s, s)
        canvas.drawPicture(picture)
        canvas.restore()
    }
}

/** Tintable icon by name from assets/icons/<name>.svg. */
@Composable
fun Icon(name: String, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    Svg("icons/$name.svg", size, modifier, tint)
}
