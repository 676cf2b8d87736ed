/*
 * Stand-in for Flutter's PlatformViewsController; holds the registry of view factories.
 */
package io.flutter.plugin.platform;

public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
