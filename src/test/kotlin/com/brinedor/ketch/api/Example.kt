package com.brinedor.ketch.api

import kotlin.system.exitProcess
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Downloads `URL` to `DESTINATION` (a directory ending in `/`, or a file path) with `[CONNECTIONS]`. */
fun main(args: Array<String>) {
  if (args.size !in 2..3) {
    System.err.println("usage: URL DESTINATION [CONNECTIONS]")
    exitProcess(2)
  }
  val ketch = Ketch()
  val result = runBlocking {
    ketch.start()
    val task = ketch.download(
      DownloadRequest(args[0], Destination(args[1]), connections = args.getOrNull(2)?.toInt() ?: 1)
    )
    launch {
      // Each state change, and one line per percent while downloading.
      task.state.takeWhile { !it.isTerminal }
        .distinctUntilChangedBy { (it as? DownloadState.Downloading)?.progress?.percent ?: it }
        .collect { println(it) }
    }
    task.await()
  }
  ketch.close()
  result
    .onSuccess { println("Completed: $it") }
    .onFailure { println("Failed: ${it.message}") }
  exitProcess(if (result.isSuccess) 0 else 1)
}
