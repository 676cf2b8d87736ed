/*
 * Runnable whose kind picks the process to end: kind 0 calls MainActivity.killProcess, and any
 * other kind calls PhoenixActivity.killProcess.
 */
package com.brarovex.brarovex_gold;

public final class ActivityRunnable implements Runnable {
   public final int kind;

   public ActivityRunnable(int kind) {
      this.kind = kind;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            MainActivity.killProcess();
            return;
         default:
            PhoenixActivity.killProcess();
            return;
      }
   }
}
