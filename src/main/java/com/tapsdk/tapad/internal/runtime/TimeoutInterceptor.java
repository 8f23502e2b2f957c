/*
 * Puts a per-call deadline around the whole exchange, reading of the response body included. A
 * CallTimeout is entered before proceeding. When a body must be read, the timeout stays armed
 * inside a TimeoutSource wrapped into the returned body; otherwise it is exited here and any
 * expiry turns into a thrown timeout exception.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

public final class TimeoutInterceptor implements Interceptor {

  public final long timeoutDuration;
  public final TimeUnit timeUnit;

  public TimeoutInterceptor(long timeoutDuration, TimeUnit timeUnit) {
    this.timeoutDuration = timeoutDuration;
    this.timeUnit = timeUnit;
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    CallTimeout timeout = new CallTimeout(chain.call());
    timeout.timeout(timeoutDuration, timeUnit);
    timeout.enter();
    Response response;
    try {
      try {
        response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        boolean keepAlive = response.protocol() == Protocol.HTTP_1_0 || response.protocol() == Protocol.HTTP_1_1;
        // Every body except an HTTP/1.x body with a declared length of 0 gets wrapped, so HTTP/2
        // bodies are wrapped even when empty.
        if (body != null && (!keepAlive || body.contentLength() != 0L)) {
          // The timeout is left entered and handed to the wrapping source.
          BufferedSource timeoutSource =
              Okio.buffer(new TimeoutSource(body.source(), keepAlive, body, timeout));
          return response.newBuilder()
              .body(new WrappedResponseBody(body, timeoutSource))
              .build();
        }
        timeout.throwIfExited();
      } catch (IOException e) {
        // timeoutException returns a timeout exception if the deadline fired, otherwise the
        // original error.
        throw timeout.timeoutException(e);
      }
    } catch (Throwable e) {
      // Any throwable exits the timeout so it is not left armed.
      timeout.exit();
      throw e;
    }
    timeout.exit();
    return response;
  }
}
