/*
 * Flutter platform view factory that builds one BrarovexExoPlayerView per viewId. It decodes creation
 * arguments with StandardMessageCodec and passes along the messenger.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.io.IOException

/**
 * Fabrique de la [BrarovexExoPlayerView] : transmet les paramètres de création
 * (`creationParams`, une Map) et le messenger.
 */
class BrarovexExoPlayerViewFactory(
  private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  @Throws(IOException::class)
  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    // Arguments that are not a Map, including null, become null params instead of failing. The key
    // and value types are not checked.
    val params = args as? Map<String, Any?>
    return BrarovexExoPlayerView(context, viewId, params, messenger)
  }
}
