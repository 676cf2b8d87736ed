/*
 * Flutter platform view that wraps a single indeterminate ProgressBar with a fixed tint and a
 * transparent background. It holds no other state.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import io.flutter.plugin.platform.PlatformView

internal class BrarovexProgressView(context: Context) : PlatformView {
    private val bar: ProgressBar = ProgressBar(context).apply {
        // Cercle libre : pas de pourcentage, pas de phase.
        isIndeterminate = true
        // Teinte or, codée en dur.
        indeterminateTintList = ColorStateList.valueOf(
            0xFFE8B600.toInt()
        )
        // Fond transparent.
        setBackgroundColor(Color.TRANSPARENT)
    }
    /**
     * Returns the same bar on every call. dispose does nothing, so the bar goes when the view is
     * dropped.
     */
    override fun getView(): View = bar
    override fun dispose() = Unit
}
