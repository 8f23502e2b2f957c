/*
 * Tests MetricsRecorder against a MockWebServer. Each send registers a call id, and the listener's
 * report goes into a queue that next() waits on for up to 5 s. The cases cover a full success
 * report with timings, silence for unregistered ids, the separate failure, cancel and timeout
 * codes, and a deadline that also covers reading the body.
 */
package com.tapsdk.tapad.internal.runtime

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MetricsRecorderTest {
    /**
     * Holds one listener report, argument for argument.
     */
    private class Result(val callId: Int, val errorCode: Int, val status: Int, val location: String, val body: ByteArray, val metrics: CallMetrics, val message: String?)

    private val server = MockWebServer()
    private val results = LinkedBlockingQueue<Result>()
    private val recorder = MetricsRecorder(OkHttpClient()) { id, code, status, location, body, metrics, message ->
        results.add(Result(id, code, status, location, body, metrics, message))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun send(callId: Int, timeoutMillis: Long = 5_000) =
        recorder.send(callId, Request.Builder().url(server.url("/ad")).build(), timeoutMillis)

    /**
     * !! turns a report missing after 5 s into a test failure.
     */
    private fun next() = results.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun reportsStatusLocationBodyAndTimings() {
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Location", "/ad/7").setBody("hello")
            .setHeadersDelay(50, TimeUnit.MILLISECONDS))
        send(7)
        val result = next()
        assertEquals(listOf(7, 0, 201, "/ad/7"), listOf(result.callId, result.errorCode, result.status, result.location))
        assertArrayEquals("hello".toByteArray(), result.body)
        with(result.metrics) {
            // The 50 ms header delay bounds both durations from below; plain http has no TLS, so
            // the secure connect time is 0.
            assertTrue(totalDuration >= 50 && timeToFirstByte >= 50 && connectionAcquired)
            assertEquals(0, secureConnectDuration)
        }
        assertTrue(recorder.activeCalls.isEmpty())
    }

    @Test
    fun aCallNoLongerRegisteredReportsNothing() {
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(200, TimeUnit.MILLISECONDS))
        send(3)
        // Removing the id before the delayed response arrives silences its report.
        recorder.activeCalls.remove(3)
        assertNull(results.poll(1, TimeUnit.SECONDS))

        server.enqueue(MockResponse().setBody("unrecorded"))
        // Id 0 is expected to report nothing at all.
        send(0)
        assertNull(results.poll(1, TimeUnit.SECONDS))
        assertTrue(recorder.activeCalls.isEmpty())
    }

    @Test
    fun failureCancelAndDeadlineReportTheirOwnCodes() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        send(1)
        assertEquals(MetricsRecorder.ERROR_FAILED, next().errorCode)

        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        // send returns the OkHttp Call, so cancelling it during the wait gives ERROR_CANCELED.
        send(2).cancel()
        assertEquals(MetricsRecorder.ERROR_CANCELED, next().errorCode)

        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        // A 200 ms deadline against a 2 s header delay.
        send(3, timeoutMillis = 200)
        assertEquals(MetricsRecorder.ERROR_TIMEOUT, next().errorCode)
    }

    @Test
    fun aBodyThatStallsPastTheDeadlineTimesOut() {
        server.enqueue(MockResponse().setBody("x".repeat(64)).throttleBody(8, 200, TimeUnit.MILLISECONDS))
        // 64 bytes at 8 per 200 ms need about 1.6 s, well past the 300 ms deadline, even though
        // the headers came fast.
        send(1, timeoutMillis = 300)
        val result = next()
        assertEquals(MetricsRecorder.ERROR_TIMEOUT, result.errorCode)
        assertEquals("timeout", result.message)

        server.enqueue(MockResponse().setBody("x".repeat(64)).throttleBody(32, 50, TimeUnit.MILLISECONDS))
        // At 32 bytes per 50 ms, the body takes about 100 ms and arrives whole.
        send(2, timeoutMillis = 2_000)
        assertEquals(64, next().body.size)
    }
}
