// Stand-in for Flutter's Android embedding: a method call with its arguments, as objects.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) helpers.
 */
class MethodCall(val method: String, val arguments: Any?)
