/*
 * Two-argument function that takes an integer code and a message, then posts both with the bound
 * activity to that activity's UI thread and returns at once.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UiThreadMessenger extends Lambda implements Function2 {
   public final MainActivity activity;

   public UiThreadMessenger(MainActivity activity) {
      super(2);
      this.activity = activity;
   }

   public final Object invoke(Object code, Object text) {
      // Any Number is accepted here; intValue drops fractions and narrows longs to int.
      int value = ((Number)code).intValue();
      String message = (String)text;
      Intrinsics.checkNotNullParameter(message, "message");
      this.activity.runOnUiThread(() -> this.activity.rapporterInstallation(value, message));
      return Unit.INSTANCE;
   }
}
