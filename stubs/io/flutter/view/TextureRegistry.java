// Stand-in for the Flutter embedding (not served by any registry): texture registry.
package io.flutter.view;

public interface TextureRegistry {
}
