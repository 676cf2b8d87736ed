/*
 * Builds a new BrarovexProgressView for each platform view request, ignoring viewId and the creation
 * arguments.
 */
package com.brarovex.brarovex_gold

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Fabrique native du cercle de chargement or ([BrarovexProgressView]).
 */
internal class BrarovexProgressViewFactory : PlatformViewFactory(
    StandardMessageCodec.INSTANCE,
) {
    override fun create(context: android.content.Context, viewId: Int, args: Any?): io.flutter.plugin.platform.PlatformView {
        return BrarovexProgressView(context)
    }
}
