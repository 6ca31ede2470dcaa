// Stand-in for the Flutter embedding (not served by any registry): engine without a Dart VM.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final PluginRegistry registry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            if (plugins.putIfAbsent(plugin.getClass(), plugin) == null) {
                plugin.onAttachedToEngine(binding);
            }
        }
    };

    /**
     * Registers no plug-ins itself, unlike Flutter's engine, which by default registers the
     * generated ones when it is built.
     */
    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        binding = new FlutterPlugin.FlutterPluginBinding(app != null ? app : context, this, dartExecutor);
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }
    public FlutterRenderer getRenderer() { return renderer; }
    public PlatformViewsController getPlatformViewsController() { return platformViewsController; }
    public LifecycleChannel getLifecycleChannel() { return lifecycleChannel; }
    public PluginRegistry getPlugins() { return registry; }

    /**
     * Only detaches plug-ins, whereas Flutter's destroy also detaches the Dart executor and
     * releases the native engine.
     */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
