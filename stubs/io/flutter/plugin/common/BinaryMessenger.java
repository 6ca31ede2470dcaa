// Stand-in for the Flutter embedding (not served by any registry): messenger interface.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
    void invokeMethod(String channel, String method, Object arguments);
}
