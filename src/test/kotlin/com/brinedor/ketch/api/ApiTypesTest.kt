/*
 * Checks the value types without any network: SpeedLimit parsing, text form and JSON, the three
 * Destination kinds with either separator, DownloadProgress.percent, the terminal and active flags
 * of DownloadState with a JSON round trip, and decoding a test condition.
 */
package com.brinedor.ketch.api

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ApiTypesTest {
  @Test
  fun speedLimitParsesFormatsAndSerializes() {
    assertEquals(SpeedLimit.mbps(10), SpeedLimit.parse(" 10M "))
    // A k suffix multiplies by 1024: 500k is 512_000 bytes per second.
    assertEquals(512_000L, SpeedLimit.parse("500k")?.bytesPerSecond)
    assertEquals(1536L, SpeedLimit.parse("1536")?.bytesPerSecond)
    assertEquals(SpeedLimit.Unlimited, SpeedLimit.parse("UNLIMITED"))
    // Zero, negative values, non-numbers, the empty string and an unknown suffix all parse to
    // null; each input doubles as the failure message.
    listOf("0", "0m", "-5k", "-1", "ten", "", "5g").forEach { assertNull(SpeedLimit.parse(it), it) }
    assertFailsWith<IllegalArgumentException> { SpeedLimit.of(0) }
    // The text form uses m or k only when the value divides evenly: 2097152 is 2m, 3072 is 3k, and
    // 1536 stays in bytes.
    assertEquals(listOf("2m", "3k", "1536", "unlimited"),
      listOf(SpeedLimit.of(2097152), SpeedLimit.of(3072), SpeedLimit.of(1536), SpeedLimit.Unlimited).map { it.toString() })
    assertEquals("\"3k\"", Json.encodeToString(SpeedLimit.kbps(3)))
    assertEquals(SpeedLimit.kbps(3), Json.decodeFromString<SpeedLimit>("\"3k\""))
    // Decoding applies the same rule as of, so a zero limit fails with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { Json.decodeFromString<SpeedLimit>("\"0\"") }
  }

  @Test
  fun destinationKindsWithBothSeparators() {
    val name = Destination("file.bin")
    assertTrue(name.isName()); assertFalse(name.isFile()); assertFalse(name.isDirectory())
    for (file in listOf("dir/file.bin", "dir\\file.bin")) {
      assertTrue(Destination(file).isFile()); assertFalse(Destination(file).isName())
    }
    for (dir in listOf("dir/", "dir\\")) {
      assertTrue(Destination(dir).isDirectory()); assertFalse(Destination(dir).isFile())
    }
  }

  @Test
  fun downloadStatesAreTerminalOrActiveAndRoundTrip() {
    val progress = DownloadProgress(50, 200, 10)
    assertEquals(25, progress.percent)
    // 50 of 200 is 25 percent; an unknown total of -1 gives 0.
    assertEquals(0, DownloadProgress(50, -1, 10).percent)
    val states = listOf(
      DownloadState.Failed(KetchError.Http(404)),
      DownloadState.Scheduled(DownloadSchedule.AtTime(Instant.fromEpochSeconds(1_700_000_000))),
      DownloadState.Scheduled(DownloadSchedule.AfterDelay(5.seconds)),
      DownloadState.Downloading(progress),
    )
    assertEquals(listOf(true, false, false, false), states.map { it.isTerminal })
    assertEquals(listOf(false, false, false, true), states.map { it.isActive })
    assertTrue(DownloadState.Completed("x").isTerminal && DownloadState.Canceled.isTerminal)
    for (state in states) {
      assertEquals(state, Json.decodeFromString<DownloadState>(Json.encodeToString<DownloadState>(state)))
    }
    // An unknown type discriminator fails to decode.
    assertFailsWith<SerializationException> { Json.decodeFromString<DownloadState>("""{"type":"nope"}""") }
  }

  @Test
  fun decodedTestConditionIsMet() = runBlocking {
    val condition = Json.decodeFromString<DownloadCondition>("""{"type":"test"}""")
    assertTrue(condition.isMet().first())
  }
}
