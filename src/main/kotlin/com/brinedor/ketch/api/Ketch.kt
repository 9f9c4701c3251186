/*
 * Runs the download engine. Downloads are registered as KetchTask entries in one shared list, and
 * a single scheduler coroutine, launched by start, moves Queued tasks to transferring whenever
 * something calls wake. Task coroutines call back into resolve and send for HTTP, and into wake
 * when a slot frees or a state changes, so the scheduler never polls. The shared lock orders the
 * scheduler's passes against download and against the tasks' pause, resume, cancel and reschedule.
 * No task begins transferring before start, and close cancels every coroutine launched in scope.
 */
package com.brinedor.ketch.api

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The download manager: HTTP through the JDK's [HttpClient], transfers on [Dispatchers.IO].
 *
 * Tasks wait until [start] runs the scheduler, which keeps at most
 * [DownloadConfig.maxConcurrentDownloads] of them transferring, highest priority first.
 */
public class Ketch(config: DownloadConfig = DownloadConfig()) : KetchApi {
  /**
   * Redirects are followed for every request (except HTTPS to HTTP, as Redirect.NORMAL does), so
   * resolve and the range GETs see the final location.
   */
  private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
  private val config = MutableStateFlow(config)
  private val createdAt = System.currentTimeMillis()
  private val allTasks = MutableStateFlow(emptyList<KetchTask>())
  /**
   * Conflated, so any number of wake calls between two passes collapse into one pending pass, and
   * trySend never suspends.
   */
  private val wakeUps = Channel<Unit>(Channel.CONFLATED)
  private var scheduler: Job? = null
  /**
   * SupervisorJob keeps one task's failed coroutine from cancelling the scheduler or the other
   * tasks.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Held by every change of a task's state that the scheduler may race with. */
  internal val lock = Mutex()

  override val backendLabel: String = "java.net.http.HttpClient"
  override val tasks: StateFlow<List<DownloadTask>> = allTasks

  override suspend fun resolve(url: String, headers: Map<String, String>): ResolvedSource {
    // A HEAD request whose body is discarded; only the headers are read.
    val h = send(url, headers, null, HttpResponse.BodyHandlers.discarding(), "HEAD").headers()
    val disposition = h.firstValue("Content-Disposition").orElse("")
    // totalBytes is -1 without Content-Length, and ranges count only when Accept-Ranges is exactly
    // "bytes". For Content-Disposition attachment; filename="report.pdf" the regex captures
    // report.pdf; without it a path /a/b.bin gives b.bin, and a path ending in / gives download.
    return ResolvedSource(
      totalBytes = h.firstValueAsLong("Content-Length").orElse(-1),
      supportsRanges = h.firstValue("Accept-Ranges").orElse("") == "bytes",
      contentType = h.firstValue("Content-Type").orElse(null),
      fileName = Regex("filename=\"?([^\";]+)").find(disposition)?.groupValues?.get(1)
        ?: URI(url).path.orEmpty().substringAfterLast('/').ifEmpty { "download" },
    )
  }

  /** Sends one request; a failed connection or a status outside 2xx throws its [KetchError]. */
  internal suspend fun <T> send(
    url: String,
    headers: Map<String, String>,
    range: String?,
    handler: HttpResponse.BodyHandler<T>,
    method: String = "GET",
  ): HttpResponse<T> {
    // Every call sends an empty body, whatever the method.
    val builder = HttpRequest.newBuilder(URI(url)).method(method, HttpRequest.BodyPublishers.noBody())
    headers.forEach(builder::header)
    range?.let { builder.header("Range", it) }
    val response = try {
      // await suspends instead of blocking an IO thread; a failed connection surfaces as an
      // IOException, which becomes KetchError.Network.
      client.sendAsync(builder.build(), handler).await()
    } catch (e: IOException) {
      throw KetchError.Network(e.message ?: e.toString())
    }
    // On an error status an InputStream body is closed to release the connection; a discarded body
    // is not AutoCloseable, so nothing is closed.
    if (response.statusCode() !in 200..299) {
      (response.body() as? AutoCloseable)?.close()
      throw KetchError.Http(response.statusCode())
    }
    return response
  }

  override suspend fun start() {
    lock.withLock {
      // A second call returns here, so only one scheduler loop ever runs.
      if (scheduler != null) return
      scheduler = scope.launch {
        // Each pass holds the lock, so pause or cancel cannot interleave with begin.
        for (wakeUp in wakeUps) lock.withLock {
          val all = allTasks.value
          // begin sets Downloading before it returns, so tasks started in one pass count here in
          // the next. Example: a limit of 3 with one Downloading and four Queued gives free = 2. A
          // limit below the running count gives a negative free, coerced to 0, which starts
          // nothing and stops nothing.
          val free = config.value.maxConcurrentDownloads -
            all.count { it.state.value is DownloadState.Downloading }
          // sortedByDescending is stable, so equal priorities start in the order the tasks were
          // added.
          all.filter { it.state.value == DownloadState.Queued }
            .sortedByDescending { it.request.value.priority }
            .take(free.coerceAtLeast(0))
            .forEach { it.begin() }
        }
      }
    }
    // Triggers a first pass for tasks queued before start.
    wake()
  }

  /** Asks the scheduler to look at the queue again. */
  internal fun wake() {
    wakeUps.trySend(Unit)
  }

  /**
   * Under the lock, so a running pass never sees the task half set up.
   */
  override suspend fun download(request: DownloadRequest): DownloadTask = lock.withLock {
    val task = KetchTask(this, request)
    allTasks.update { it + task }
    // Arming before wake leaves the task Scheduled, so the pass that wake triggers does not start
    // it early.
    if (request.schedule != DownloadSchedule.Immediate || request.conditions.isNotEmpty()) task.arm()
    wake()
    task
  }

  /**
   * Only removes the task from tasks; its job and file are left as they are.
   */
  internal fun drop(task: KetchTask) = allTasks.update { it - task }

  override suspend fun status(): KetchStatus = KetchStatus(
    name = "Ketch",
    version = KetchApi.VERSION,
    revision = KetchApi.REVISION,
    uptime = System.currentTimeMillis() - createdAt,
    config = config.value,
    system = SystemInfo(
      System.getProperty("os.name"),
      System.getProperty("os.arch"),
      System.getProperty("java.version"),
    ),
  )

  override suspend fun updateConfig(config: DownloadConfig) {
    // The wake lets a raised limit start waiting tasks at once.
    this.config.value = config
    wake()
  }

  override fun close() {
    // Cancels the scheduler and every task job; task states keep their last value.
    scope.cancel()
    // HttpClient is AutoCloseable from Java 21 on; on older runtimes it is released when unreferenced.
    (client as? AutoCloseable)?.close()
  }
}
