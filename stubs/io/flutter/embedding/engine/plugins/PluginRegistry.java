// Stand-in for the Flutter embedding (not served by any registry): plug-in registry.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
