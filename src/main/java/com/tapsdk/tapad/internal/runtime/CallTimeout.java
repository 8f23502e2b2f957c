/*
 * Arms an okio AsyncTimeout for one call: when the deadline passes, timedOut cancels the call, and
 * exit() tells callers whether to replace their error with a timeout exception.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.Call;
import okio.AsyncTimeout;

public final class CallTimeout extends AsyncTimeout {

  public final Call call;

  public CallTimeout(Call call) {
    this.call = call;
  }

  public final IOException timeoutException(IOException cause) {
    if (!exit()) {
      return cause;
    }
    return newTimeoutException(cause);
  }

  public final void throwIfExited() throws IOException {
    if (!exit()) {
      return;
    }
    throw newTimeoutException(null);
  }

  @Override
  public final void timedOut() {
    call.cancel();
  }

}
