// Stand-in for the Flutter embedding (not served by any registry): lifecycle channel.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    // No Dart VM listens for the app's lifecycle state.
    public void appIsResumed() {}
}
