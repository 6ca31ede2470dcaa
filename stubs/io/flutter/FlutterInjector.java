// Stand-in for the Flutter embedding (not served by any registry): holder of the FlutterLoader.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    private FlutterInjector() {}

    public static FlutterInjector instance() { return INSTANCE; }
    public FlutterLoader flutterLoader() { return loader; }
}
