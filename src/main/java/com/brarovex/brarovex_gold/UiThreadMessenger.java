/*
 * Two-argument function that takes an integer code and a message, then posts both with the bound
 * activity to that activity's UI thread and returns at once.
 */
package com.brarovex.brarovex_gold;

import V1.p_2;

import W1.h_2;
import W1.i_2;

import android.app.Activity;

import E.a_2;

public final class UiThreadMessenger extends i_2 implements p_2 {
   public final MainActivity activity;

   public UiThreadMessenger(MainActivity activity) {
      super(2);
      this.activity = activity;
   }

   public final Object invoke(Object code, Object text) {
      // Any Number is accepted here; intValue drops fractions and narrows longs to int.
      int value = ((Number)code).intValue();
      String message = (String)text;
      h_2.e(message, "message");
      Activity target = this.activity;
      target.runOnUiThread(new a_2(value, 5, target, message));
      return K1.h_2.a;
   }
}
