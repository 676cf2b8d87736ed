/*
 * Stand-in for Flutter's MethodChannel over the in-process BinaryMessenger. A call from Dart is a
 * MethodCall; the answer goes back as a List: ["success", value], ["error", code, message,
 * details], or null for notImplemented.
 */
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
            : (message, reply) -> handler.onMethodCall((MethodCall) message, replyAsResult(reply)));
    }

    /** Sends a call to Dart. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    static Result replyAsResult(BinaryMessenger.BinaryReply reply) {
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(Arrays.asList("success", result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(Arrays.asList("error", errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        };
    }
}
