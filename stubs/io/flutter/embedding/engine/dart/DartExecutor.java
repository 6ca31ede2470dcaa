// Stand-in for the Flutter embedding (not served by any registry): messenger that also plays the Dart side.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();
    private volatile DartEntrypoint entrypoint;

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    public static class Reply {
        public final String kind;
        public final Object value;
        public final String errorCode;
        public final String errorMessage;

        Reply(String kind, Object value, String errorCode, String errorMessage) {
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return kind == null ? "no answer"
                    : kind.equals("success") ? "success: " + value
                    : kind.equals("error") ? "error " + errorCode + ": " + errorMessage : kind;
        }
    }

    private static class Answer implements MethodChannel.Result {
        Reply reply = new Reply(null, null, null, null);

        synchronized void set(String kind, Object value, String errorCode, String errorMessage) {
            // A second reply is dropped here, while Flutter's reply throws IllegalStateException
            // once one has been submitted.
            if (reply.kind == null) {
                reply = new Reply(kind, value, errorCode, errorMessage);
            }
        }

        synchronized Reply get() { return reply; }

        @Override
        public void success(Object result) { set("success", result, null, null); }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            set("error", errorDetails, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() { set("notImplemented", null, null, null); }
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) { this.entrypoint = entrypoint; }
    public DartEntrypoint getDartEntrypoint() { return entrypoint; }
    public BinaryMessenger getBinaryMessenger() { return this; }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, String method, Object arguments) {
        sentToDart.computeIfAbsent(channel, k -> new ArrayList<>()).add(new MethodCall(method, arguments));
    }

    public synchronized List<MethodCall> receivedOnDart(String channel) {
        return new ArrayList<>(sentToDart.getOrDefault(channel, List.of()));
    }

    public Reply callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return new Reply("notImplemented", null, null, null);
        }
        Answer answer = new Answer();
        try {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        } catch (RuntimeException e) {
            answer.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        // Reads the answer as soon as the handler returns, so a later reply from another thread is
        // missed; Flutter delivers a reply whenever it comes.
        return answer.get();
    }
}
