// Stand-in for the Flutter embedding (not served by any registry): renderer.
package io.flutter.embedding.engine.renderer;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
}
