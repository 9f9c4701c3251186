/*
 * Carries one download through its states. arm waits out a schedule and its conditions, begin
 * (called by the Ketch scheduler) runs transfer, and the control methods stop the current job
 * before setting the next state, under the Ketch lock wherever the scheduler could race. transfer
 * resolves the source, splits a range-capable file into segments that are fetched in parallel into
 * one FileChannel at their own offsets, and keeps segment progress after a pause or failure so the
 * next run continues from it. fetch updates segments, the byte counter and state after each
 * buffer, and throttle paces all of a task's connections together against the speed limit.
 */
package com.brinedor.ketch.api

import java.io.File
import java.io.IOException
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** A download of a [Ketch]: one job at a time waits for its schedule or transfers the file. */
internal class KetchTask(private val ketch: Ketch, request: DownloadRequest) : DownloadTask {
  override val taskId: String = UUID.randomUUID().toString()
  override val createdAt: Instant = Clock.System.now()
  override val request = MutableStateFlow(request)
  override val state = MutableStateFlow<DownloadState>(DownloadState.Queued)
  override val segments = MutableStateFlow(emptyList<Segment>())

  /**
   * The arm or transfer coroutine; each call to arm or begin replaces it.
   */
  private var job: Job? = null
  /**
   * The file of the last transfer; moved when a later run targets another path, deleted by cancel.
   */
  private var output: File? = null
  /**
   * Bytes on disk across all connections, added to by several fetch coroutines at once.
   */
  private val downloaded = AtomicLong()
  private var totalBytes = -1L
  /**
   * Time and byte count at the start of the current run, so the reported speed covers only this
   * run.
   */
  private var startNanos = 0L
  private var startBytes = 0L

  /** Bytes counted against the speed limit since [limitNanos]; both restart when the limit changes. */
  private val limited = AtomicLong()
  @Volatile private var limitNanos = System.nanoTime()

  /** Waits for the request's schedule and conditions, then queues the task. */
  internal fun arm() {
    // The schedule is read once; a later change takes effect only through reschedule, which arms
    // again.
    val req = request.value
    state.value = DownloadState.Scheduled(req.schedule)
    job = ketch.scope.launch {
      when (val schedule = req.schedule) {
        is DownloadSchedule.AfterDelay -> delay(schedule.delay)
        is DownloadSchedule.AtTime -> delay(schedule.startAt - Clock.System.now())
        DownloadSchedule.Immediate -> {}
      }
      // Conditions are awaited one after another, each until it emits true; one met earlier is not
      // checked again.
      req.conditions.forEach { condition -> condition.isMet().first { it } }
      state.value = DownloadState.Queued
      ketch.wake()
    }
  }

  /** Starts the transfer; called by the scheduler. */
  internal fun begin() {
    // Set before launching, so the scheduler's running count already includes this task.
    state.value = DownloadState.Downloading(progress())
    job = ketch.scope.launch {
      try {
        transfer()
      } catch (e: Exception) {
        // When stop or close cancelled the job, this rethrows the CancellationException, so the
        // state set by the caller (Paused, Canceled, Scheduled) is kept rather than replaced by
        // Failed.
        coroutineContext.ensureActive()
        state.value = DownloadState.Failed(
          when (e) {
            is KetchError -> e
            is IOException -> KetchError.Network(e.message ?: e.toString())
            else -> KetchError.Unknown(e)
          }
        )
      } finally {
        // Runs on success, failure and cancel alike, so the freed slot goes to the next queued
        // task.
        ketch.wake()
      }
    }
  }

  private suspend fun transfer() {
    val req = request.value
    val source = ketch.resolve(req.url, req.headers)
    // A directory destination takes the server's file name; any other destination is the full
    // path.
    val file = if (req.destination.isDirectory()) File(req.destination.value, source.fileName)
    else File(req.destination.value)
    file.absoluteFile.parentFile.mkdirs()
    // After a resume with a new destination, the partial file is moved so its segments continue at
    // the new path.
    output?.takeIf { it != file && it.exists() }
      ?.let { Files.move(it.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    output = file
    totalBytes = source.totalBytes
    // Without a known size there is nothing to split, so such a transfer is one plain GET.
    val ranged = source.supportsRanges && totalBytes > 0
    // Segments left by a pause or failure of the same file are continued; anything else starts over.
    if (!ranged || segments.value.lastOrNull()?.end != totalBytes - 1 || !file.exists()) {
      // Connections are clamped to at least 1 and at most the byte count, so no segment is empty.
      // Example: 1_000_000 bytes and 4 connections give 0-249999, 250000-499999, 500000-749999 and
      // 750000-999999; 10 bytes and 4 give 0-1, 2-4, 5-6 and 7-9.
      val n = req.connections.toLong().coerceIn(1, maxOf(1, totalBytes))
      segments.value = if (!ranged) emptyList() else List(n.toInt()) { i ->
        Segment(i, totalBytes * i / n, totalBytes * (i + 1) / n - 1)
      }
      // Creates or truncates the file; FileChannel.open with only WRITE needs it to exist.
      Files.write(file.toPath(), ByteArray(0))
    }
    // A fresh split sums to 0; continued segments start from what they already hold.
    downloaded.set(segments.value.sumOf { it.downloadedBytes })
    startNanos = System.nanoTime()
    startBytes = downloaded.get()
    restartLimit()
    FileChannel.open(file.toPath(), StandardOpenOption.WRITE).use { channel ->
      coroutineScope {
        // The unranged GET runs here directly; segments is then empty, so no child is launched.
        if (!ranged) fetch(channel, null)
        // Finished segments are skipped. coroutineScope returns only after every fetch ends, and
        // one failing fetch cancels its siblings and rethrows to begin.
        segments.value.filter { it.start + it.downloadedBytes <= it.end }
          .forEach { launch { fetch(channel, it) } }
      }
    }
    // Cleared only on success, so a paused or failed run keeps the offsets to continue from.
    segments.value = emptyList()
    state.value = DownloadState.Completed(file.path)
  }

  /** Fetches one segment from where it stopped, or the whole file when [segment] is null. */
  private suspend fun fetch(channel: FileChannel, segment: Segment?) {
    var position = segment?.let { it.start + it.downloadedBytes } ?: 0L
    // Example: segment 250000-499999 holding 1000 bytes resumes at 251000 with
    // bytes=251000-499999.
    val range = segment?.let { "bytes=$position-${it.end}" }
    val response = ketch.send(
      request.value.url, request.value.headers, range, HttpResponse.BodyHandlers.ofInputStream(),
    )
    response.body().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        val bytes = ByteBuffer.wrap(buffer, 0, n)
        // Positional writes leave the channel's own position alone, so segments can share one
        // channel; the loop covers partial writes.
        while (bytes.hasRemaining()) position += channel.write(bytes, position)
        // Matched by index in the current list, since each fetch holds only the copy it was
        // launched with.
        if (segment != null) segments.update { list ->
          list.map { if (it.index == segment.index) it.copy(downloadedBytes = it.downloadedBytes + n) else it }
        }
        downloaded.addAndGet(n.toLong())
        // Blocking reads do not check for cancellation, so it is checked after each buffer, once
        // the bytes are already counted in segments for a later resume.
        coroutineContext.ensureActive()
        state.value = DownloadState.Downloading(progress())
        throttle(n)
      }
    }
  }

  /** Delays until the bytes counted since [limitNanos] fit the current speed limit. */
  private suspend fun throttle(n: Int) {
    limited.addAndGet(n.toLong())
    while (true) {
      val limit = request.value.speedLimit
      if (limit.isUnlimited) return
      // Example: 100_000 bytes per second and 250_000 bytes counted give a due time 2.5 s after
      // limitNanos; at 2 s in, the wait is 500 ms.
      val dueNanos = limitNanos + limited.get() * 1_000_000_000 / limit.bytesPerSecond
      val waitMillis = (dueNanos - System.nanoTime()) / 1_000_000
      if (waitMillis <= 0) return
      // Sleeping at most 100 ms at a time rereads the limit, so a change, or Unlimited, takes
      // effect quickly.
      delay(minOf(waitMillis, 100))
    }
  }

  private fun progress(): DownloadProgress {
    val elapsed = System.nanoTime() - startNanos
    // Example: 200_000 bytes in this run over 2 s gives 100_000 bytes per second.
    val speed = if (elapsed > 0) (downloaded.get() - startBytes) * 1_000_000_000 / elapsed else 0
    return DownloadProgress(downloaded.get(), totalBytes, speed)
  }

  /** Stops whatever the task's job is doing and waits until it has. */
  private suspend fun stop() {
    job?.cancelAndJoin()
  }

  override suspend fun pause() {
    ketch.lock.withLock {
      // Only a Downloading task pauses; Queued and Scheduled tasks are left as they are.
      if (state.value !is DownloadState.Downloading) return
      stop()
      // If the transfer ended before the cancel reached it, its Completed or Failed state is kept.
      if (!state.value.isTerminal) state.value = DownloadState.Paused(progress())
    }
    ketch.wake()
  }

  override suspend fun resume(destination: Destination?) {
    ketch.lock.withLock {
      val s = state.value
      // Paused and Failed tasks keep their segments, so the next transfer continues them.
      if (s is DownloadState.Downloading || s is DownloadState.Completed || s is DownloadState.Canceled) return
      // Cancels a pending arm job, so a Scheduled task is queued without waiting.
      stop()
      destination?.let { d -> request.update { it.copy(destination = d) } }
      state.value = DownloadState.Queued
    }
    ketch.wake()
  }

  override suspend fun updateHeaders(newHeaders: Map<String, String>) {
    // No lock is needed: each request reads the headers anew, so every later request sends these.
    request.update { it.copy(headers = newHeaders) }
  }

  override suspend fun cancel() {
    ketch.lock.withLock {
      // Every other state is canceled, Completed included, whose finished file is then deleted.
      if (state.value is DownloadState.Canceled) return
      stop()
      output?.delete()
      segments.value = emptyList()
      state.value = DownloadState.Canceled
    }
    ketch.wake()
  }

  override suspend fun setSpeedLimit(limit: SpeedLimit) {
    request.update { it.copy(speedLimit = limit) }
    // Restarting the count means bytes sent under the old limit neither delay the new one nor
    // count toward it.
    restartLimit()
  }

  private fun restartLimit() {
    limited.set(0)
    limitNanos = System.nanoTime()
  }

  override suspend fun setPriority(priority: DownloadPriority) {
    request.update { it.copy(priority = priority) }
    ketch.wake()
  }

  override suspend fun setConnections(connections: Int) {
    // Only a fresh segment split reads this; segments kept from a pause continue as they are.
    request.update { it.copy(connections = connections) }
  }

  override suspend fun reschedule(schedule: DownloadSchedule, conditions: List<DownloadCondition>) {
    ketch.lock.withLock {
      // Stored even for a terminal task, which then stays as it is.
      request.update { it.copy(schedule = schedule, conditions = conditions) }
      if (state.value.isTerminal) return
      // Cancels a running transfer or an earlier arm; segments stay for the later run.
      stop()
      arm()
    }
    ketch.wake()
  }

  override suspend fun remove(deleteFiles: Boolean) {
    // No lock is taken; a task that is not terminal stays listed.
    if (!state.value.isTerminal) return
    ketch.drop(this)
    if (deleteFiles) output?.delete()
  }
}
