/*
 * Wraps the body's source so every read and the close report through CallTimeout. I/O failures
 * become the timeout exception, and each point where the body ends checks whether the deadline has
 * fired.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * Reads the response body under the call's deadline. The deadline exits at end of stream, at
 * close, and for a keep-alive body once contentLength bytes are read; if it fired, the timeout
 * exception is thrown instead.
 */
public final class TimeoutSource extends ForwardingSource {

  public final boolean keepAlive;
  public final ResponseBody body;
  public final CallTimeout timeout;
  public long bytesRead;

  public TimeoutSource(Source source, boolean keepAlive, ResponseBody body, CallTimeout timeout) {
    super(source);
    this.keepAlive = keepAlive;
    this.body = body;
    this.timeout = timeout;
  }

  @Override
  public final long read(Buffer sink, long byteCount) throws IOException {
    long read;
    try {
      read = super.read(sink, byteCount);
    } catch (IOException e) {
      // Every I/O failure goes through timeoutException, so a read broken by the deadline surfaces
      // as the timeout.
      throw timeout.timeoutException(e);
    }
    // -1 means end of stream, so the deadline is checked before the end is passed on.
    if (read == -1L) {
      timeout.throwIfExited();
      return read;
    }
    bytesRead += read;
    // For example, with a contentLength of 1024, two reads of 512 bring bytesRead to 1024 and
    // trigger the check; an unknown length of -1 never matches.
    if (keepAlive && bytesRead == body.contentLength()) {
      timeout.throwIfExited();
    }
    return read;
  }

  @Override
  public final void close() throws IOException {
    try {
      super.close();
    } catch (IOException e) {
      throw timeout.timeoutException(e);
    }
    // Checked after a close that succeeded too, so a deadline that fired earlier still throws
    // here.
    timeout.throwIfExited();
  }
}
