/*
 * Keeps one plugin per name: register overwrites the entry, while unregister does nothing unless
 * the stored instance is the one passed, so a replaced plugin detaching later cannot remove its
 * successor.
 */
package registry

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The app's live plugin instances by name, for the parts of the app that Flutter does not reach.
 */
object PluginRegistry {
    private val plugins = HashMap<String?, FlutterPlugin>()

    fun register(name: String?, plugin: FlutterPlugin) {
        plugins[name] = plugin
    }

    /**
     * Removes the plugin only while that same instance is the one stored under the name.
     */
    fun unregister(name: String?, plugin: FlutterPlugin) {
        plugins.remove(name, plugin)
    }

    fun get(name: String?): FlutterPlugin? = plugins[name]
}
