/*
 * Stand-in for Flutter's StandardMessageCodec; creation arguments pass as objects in-process.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
