/*
 * Flutter method-channel handler that forwards each call and its result, together with the bound
 * MainActivity, to one of two static MainActivity handlers.
 */
package com.brarovex.brarovex_gold;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ChannelCallHandler implements MethodChannel.MethodCallHandler {
   public final int kind;
   public final MainActivity activity;

   public ChannelCallHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // Kind 0 goes to the player handler; every other kind, not only 1, goes to the installer
      // handler.
      switch (this.kind) {
         case 0:
            MainActivity.handlePlayerCall(this.activity, call, result);
            return;
         default:
            MainActivity.handleInstallerCall(this.activity, call, result);
            return;
      }
   }
}
