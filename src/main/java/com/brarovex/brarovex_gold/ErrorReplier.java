/*
 * A no-argument function object that turns a stored exception into a MethodChannel error reply.
 * Only the exception's class name is sent, never its message.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import io.flutter.plugin.common.MethodChannel;

/** Répondant d'échec : code « en_preparation » ou « indisponible », nom de l'exception en message. */
public final class ErrorReplier extends Lambda implements Function0 {
    public final MethodChannel.Result result;
    public final boolean available;
    public final Exception error;

    @Override
    public final Object invoke() {
        // For example, available = true gives "en_preparation" and false gives "indisponible".
        String code = available ? "en_preparation" : "indisponible";
        String simpleName = error.getClass().getSimpleName();
        // error must not be null, because getClass() is called on it before the reply. Details are
        // always null.
        result.error(code, simpleName, null);
        return Unit.INSTANCE;
    }

    public ErrorReplier(MethodChannel.Result result, boolean available, Exception error) {
        super(0);
        this.result = result;
        this.available = available;
        this.error = error;
    }
}
