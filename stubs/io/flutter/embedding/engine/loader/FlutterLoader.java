// Stand-in for the Flutter embedding (not served by any registry): asset locator.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() { return "flutter_assets"; }
}
