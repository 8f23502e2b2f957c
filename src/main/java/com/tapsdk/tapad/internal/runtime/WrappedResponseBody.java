/*
 * Keeps a response body's length and media type but serves reads from a given buffered source;
 * TimeoutInterceptor uses it so body reads pass through its timeout-aware source.
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class WrappedResponseBody extends ResponseBody {

  public final ResponseBody body;
  public final BufferedSource bufferedSource;

  public WrappedResponseBody(ResponseBody body, BufferedSource bufferedSource) {
    this.body = body;
    this.bufferedSource = bufferedSource;
  }

  @Override
  public final long contentLength() {
    return body.contentLength();
  }

  @Override
  public final MediaType contentType() {
    return body.contentType();
  }

  @Override
  public final BufferedSource source() {
    return bufferedSource;
  }
}
