// Stand-in for the Flutter embedding (not served by any registry): lifecycle channel.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    private volatile String lastState;

    public void appIsResumed() { lastState = "AppLifecycleState.resumed"; }
    public String getLastState() { return lastState; }
}
