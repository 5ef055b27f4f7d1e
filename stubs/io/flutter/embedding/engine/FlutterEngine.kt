// Stand-in for Flutter's Android embedding: runs no Dart; holds the messenger and the plugins.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val binaryMessenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(binaryMessenger)
    private val attached = ArrayList<FlutterPlugin>()
    val plugins = Plugins()

    inner class Plugins {
        /** Adding a plugin attaches it to the engine. */
        fun add(plugin: FlutterPlugin) {
            // Adds a second plugin of the same class too, which Flutter's engine skips.
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }
    }

    /** Detaches every plugin. */
    fun destroy() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
