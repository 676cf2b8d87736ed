/*
 * Hands every intercepted OkHttp call chain to BrarovexRadioPlayer.interceptResponse and returns
 * whatever response it gives.
 */
package com.brarovex.brarovex_gold;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class NetworkInterceptor implements Interceptor {
   public final Response intercept(Chain chain) {
      return BrarovexRadioPlayer.interceptResponse(chain);
   }
}
