/*
 * Stand-in for Flutter's DartExecutor: the in-process messenger between native code and whatever
 * plays Dart's part. Native handlers are kept per channel; dispatch delivers a Dart message to
 * one of them; what native code sends goes to the Dart listener set with setDartListener.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    /** What plays Dart's part: receives each message that native code sends on a channel. */
    public interface DartListener {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartListener(DartListener listener) {
        dart = listener;
    }

    /** Delivers a message from Dart; with no handler on the channel the answer is null (notImplemented). */
    public void dispatch(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartListener listener = dart;
        if (listener != null) {
            listener.onMessage(channel, message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
