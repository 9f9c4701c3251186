/*
 * Runs the engine end to end against a local TestServer, with a fresh server and temporary
 * directory per test, both removed afterwards. Each test gets a Ketch from withKetch, which bounds
 * it by a 30-second timeout and always closes it. Requests point at /data/<size>.bin, whose
 * expected bytes come from TestServer.expected; assertions then check the written file, the task's
 * states and segments, and the requests the server recorded, including their Range and custom
 * headers. Slow speed limits keep transfers running long enough to pause, cancel, reschedule or
 * change them midway.
 */
package com.brinedor.ketch.api

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class KetchTest {
  private val server = TestServer()
  private val dir = Files.createTempDirectory("ketch").toFile()

  @AfterTest
  fun cleanUp() {
    server.close()
    dir.deleteRecursively()
  }

  private fun withKetch(config: DownloadConfig = DownloadConfig(), block: suspend CoroutineScope.(Ketch) -> Unit) =
    runBlocking {
      val ketch = Ketch(config)
      try {
        // close runs even when the block fails or times out, cancelling the engine's coroutines.
        withTimeout(30.seconds) { block(ketch) }
      } finally {
        ketch.close()
      }
    }

  private fun request(size: Long, query: String = "", connections: Int = 1, limit: SpeedLimit = SpeedLimit.Unlimited) =
    DownloadRequest(server.url("/data/$size.bin$query"), Destination("$dir/"), connections = connections, speedLimit = limit)

  private fun assertDownloaded(size: Long, path: String) =
    assertContentEquals(TestServer.expected(size), File(path).readBytes())

  /** Waits until the task is downloading and has some bytes on disk. */
  private suspend fun DownloadTask.awaitBytes(): Long =
    (state.first { it is DownloadState.Downloading && it.progress.downloadedBytes > 0 } as DownloadState.Downloading)
      .progress.downloadedBytes

  @Test
  fun singleConnectionWithoutRanges() = withKetch { ketch ->
    ketch.start()
    // With the plain query the server offers no ranges, so four connections fall back to one GET
    // without a Range header.
    val task = ketch.download(request(100_000, "?plain", connections = 4))
    val path = task.await().getOrThrow()
    assertEquals(File(dir, "100000.bin").path, path)
    assertDownloaded(100_000, path)
    assertEquals(listOf(null), server.gets("/data/100000.bin").map { it.headers.getFirst("Range") })
  }

  @Test
  fun multiConnectionFetchesRangesInParallel() = withKetch { ketch ->
    ketch.start()
    val file = File(dir, "sub/out.bin").path
    val task = ketch.download(request(1_000_000, connections = 4).copy(destination = Destination(file)))
    assertEquals(file, task.await().getOrThrow())
    assertDownloaded(1_000_000, file)
    // 1_000_000 bytes over 4 connections split into four equal ranges.
    assertEquals(
      setOf("bytes=0-249999", "bytes=250000-499999", "bytes=500000-749999", "bytes=750000-999999"),
      server.gets("/data/1000000.bin").map { it.headers.getFirst("Range") }.toSet(),
    )
    // Segments are cleared once the task completes.
    assertEquals(emptyList(), task.segments.value)
  }

  @Test
  fun pauseThenResumeContinuesSegmentsAtNewDestination() = withKetch { ketch ->
    ketch.start()
    // The 100k limit keeps the 600_000-byte transfer slow enough to pause midway.
    val task = ketch.download(request(600_000, connections = 2, limit = SpeedLimit.kbps(100)))
    task.awaitBytes()
    task.pause()
    val paused = assertIs<DownloadState.Paused>(task.state.value)
    assertTrue(paused.progress.downloadedBytes in 1 until 600_000)
    // The paused progress equals the sum of segment bytes, the offsets the resumed ranges must
    // start from.
    assertEquals(paused.progress.downloadedBytes, task.segments.value.sumOf { it.downloadedBytes })
    val stopped = task.segments.value.map { it.start + it.downloadedBytes }
    val before = server.gets("/data/600000.bin").size
    task.setSpeedLimit(SpeedLimit.Unlimited)
    val moved = File(dir, "moved.bin").path
    task.resume(Destination(moved))
    assertEquals(moved, task.await().getOrThrow())
    assertDownloaded(600_000, moved)
    // The partial file was moved to the new destination, not copied.
    assertFalse(File(dir, "600000.bin").exists())
    val resumedFrom = server.gets("/data/600000.bin").drop(before)
      .map { it.headers.getFirst("Range").removePrefix("bytes=").substringBefore('-').toLong() }
    // Only requests made after the pause are compared: each resumed GET starts at an offset where
    // a segment stopped.
    assertEquals(stopped.toSet(), resumedFrom.toSet())
  }

  @Test
  fun cancelDeletesThePartialFile() = withKetch { ketch ->
    ketch.start()
    val task = ketch.download(request(500_000, limit = SpeedLimit.kbps(50)))
    task.awaitBytes()
    assertTrue(File(dir, "500000.bin").exists())
    task.cancel()
    assertEquals(DownloadState.Canceled, task.state.value)
    assertFalse(File(dir, "500000.bin").exists())
    assertIs<KetchError.Canceled>(task.await().exceptionOrNull())
  }

  @Test
  fun speedLimitChangesTheRunningTransferInPlace() = withKetch { ketch ->
    ketch.start()
    // The 1k limit stalls the transfer, so nearly all bytes remain for the new limit.
    val task = ketch.download(request(400_000, limit = SpeedLimit.kbps(1)))
    val done = task.awaitBytes()
    val limit = SpeedLimit.kbps(100)
    val started = System.nanoTime()
    task.setSpeedLimit(limit)
    assertDownloaded(400_000, task.await().getOrThrow())
    val elapsedMillis = (System.nanoTime() - started) / 1_000_000
    // The remaining bytes at the new rate give a lower bound on the time, showing the new limit
    // applied.
    assertTrue(elapsedMillis >= (400_000 - done) * 1000 / limit.bytesPerSecond, "took $elapsedMillis ms")
    // A single GET shows the limit changed without restarting the request.
    assertEquals(1, server.gets("/data/400000.bin").size)
  }

  @Test
  fun queueRunsHighestPriorityFirstWithinTheConcurrentCount() = withKetch(DownloadConfig(1)) { ketch ->
    val sizes = listOf(1001L, 1002L, 1003L, 1004L)
    val priorities = listOf(DownloadPriority.NORMAL, DownloadPriority.LOW, DownloadPriority.HIGH, DownloadPriority.NORMAL)
    val tasks = sizes.zip(priorities).map { (size, p) -> ketch.download(request(size).copy(priority = p)) }
    // Raising the LOW task to URGENT must put it first.
    tasks[1].setPriority(DownloadPriority.URGENT)
    delay(200)
    // Before start nothing is sent, not even the resolving HEAD.
    assertTrue(server.requests.isEmpty())
    assertTrue(tasks.all { it.state.value == DownloadState.Queued })
    assertEquals(tasks, ketch.tasks.value)
    ketch.start()
    tasks.forEach { it.await().getOrThrow() }
    // The HEAD order is the start order: URGENT, HIGH, then the two NORMAL tasks in the order they
    // were added.
    assertEquals(listOf(1002L, 1003L, 1001L, 1004L).map { "/data/$it.bin" },
      server.requests.filter { it.method == "HEAD" }.map { it.path })
  }

  @Test
  fun largerConcurrentCountStartsWaitingTasks() = withKetch(DownloadConfig(1)) { ketch ->
    ketch.start()
    val slow = ketch.download(request(500_000, limit = SpeedLimit.kbps(20)))
    slow.awaitBytes()
    val waiting = ketch.download(request(2000))
    delay(300)
    // The slow task holds the only slot, so the new one waits Queued.
    assertEquals(DownloadState.Queued, waiting.state.value)
    // Raising the count must start the waiting task while the slow one still runs.
    ketch.updateConfig(DownloadConfig(2))
    assertDownloaded(2000, waiting.await().getOrThrow())
    assertIs<DownloadState.Downloading>(slow.state.value)
  }

  @Test
  fun scheduleDelaysAndConditionsHoldTheStart() = withKetch { ketch ->
    ketch.start()
    val started = Clock.System.now()
    val delayed = ketch.download(request(3000).copy(schedule = DownloadSchedule.AfterDelay(400.milliseconds)))
    assertEquals(DownloadState.Scheduled(DownloadSchedule.AfterDelay(400.milliseconds)), delayed.state.value)
    assertDownloaded(3000, delayed.await().getOrThrow())
    // The delayed task cannot finish before its 400 ms delay has passed.
    assertTrue(Clock.System.now() - started >= 400.milliseconds)

    val task = ketch.download(request(300_000, limit = SpeedLimit.kbps(20)))
    task.awaitBytes()
    val met = MutableStateFlow(false)
    // Rescheduling a running task stops it and holds it in Scheduled until the condition emits
    // true.
    task.reschedule(DownloadSchedule.Immediate, listOf(DownloadCondition.Test(met)))
    delay(300)
    assertEquals(DownloadState.Scheduled(DownloadSchedule.Immediate), task.state.value)
    // Lifting the limit lets the rest finish quickly once the condition holds.
    task.setSpeedLimit(SpeedLimit.Unlimited)
    met.value = true
    assertDownloaded(300_000, task.await().getOrThrow())
  }

  @Test
  fun failuresEndInTheMatchingError() = withKetch { ketch ->
    ketch.start()
    val task = ketch.download(request(1000).copy(url = server.url("/missing")))
    // A 404 ends the task as Failed, and await reports the same error.
    assertEquals(KetchError.Http(404), task.await().exceptionOrNull())
    assertEquals(DownloadState.Failed(KetchError.Http(404)), task.state.value)
    assertEquals(KetchError.Http(404), assertFailsWith<KetchError> { ketch.resolve(server.url("/missing")) })
    // A port opened and closed at once normally has no listener, so the connection is refused and
    // resolve throws Network.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertFailsWith<KetchError.Network> { ketch.resolve("http://127.0.0.1:$closedPort/data/1.bin") }
  }

  @Test
  fun resolveReadsSizeRangesTypeAndName() = withKetch { ketch ->
    assertEquals(ResolvedSource(1234, true, "application/octet-stream", "1234.bin"),
      ketch.resolve(server.url("/data/1234.bin")))
    // The name query sets a Content-Disposition file name, which wins over the URL path.
    assertEquals(ResolvedSource(10, true, "application/octet-stream", "report.pdf"),
      ketch.resolve(server.url("/data/10.bin?name=report.pdf")))
    assertFalse(ketch.resolve(server.url("/data/10.bin?plain")).supportsRanges)
  }

  @Test
  fun statusReportsVersionUptimeConfigAndSystem() = withKetch { ketch ->
    ketch.updateConfig(DownloadConfig(5))
    val status = ketch.status()
    assertEquals(KetchApi.VERSION to KetchApi.REVISION, status.version to status.revision)
    assertEquals(DownloadConfig(5), status.config)
    assertTrue(status.uptime >= 0)
    assertEquals(System.getProperty("java.version"), status.system.javaVersion)
  }

  @Test
  fun removeDropsTerminalTasksAndOptionallyTheirFiles() = withKetch { ketch ->
    val pending = ketch.download(request(10))
    // remove on an unfinished task is a no-op and keeps it listed.
    pending.remove(deleteFiles = true)
    assertEquals(listOf(pending), ketch.tasks.value)
    ketch.start()
    val kept = pending.await().getOrThrow()
    pending.remove()
    // Plain remove drops the task but keeps its file; deleteFiles removes both.
    assertTrue(ketch.tasks.value.isEmpty() && File(kept).exists())
    val task = ketch.download(request(20))
    val deleted = task.await().getOrThrow()
    task.remove(deleteFiles = true)
    assertTrue(ketch.tasks.value.isEmpty() && !File(deleted).exists())
  }

  @Test
  fun updatedHeadersReachEveryRequest() = withKetch { ketch ->
    val task = ketch.download(request(5000, connections = 2).copy(headers = mapOf("X-Token" to "old")))
    task.updateHeaders(mapOf("X-Token" to "new"))
    ketch.start()
    task.await().getOrThrow()
    // The HEAD and both range GETs carry the header set after the task was created.
    assertEquals(listOf("new", "new", "new"), server.requests.map { it.headers.getFirst("X-Token") })
  }
}
