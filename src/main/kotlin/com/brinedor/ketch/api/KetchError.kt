package com.brinedor.ketch.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Why a download or a resolve failed. */
@Serializable
public sealed class KetchError : Exception() {
  /** The server answered with a status outside 2xx. */
  @Serializable @SerialName("http")
  public data class Http(val code: Int) : KetchError() {
    override val message: String get() = "HTTP status $code"
  }

  /** The connection failed or broke off. */
  @Serializable @SerialName("network")
  public data class Network(override val message: String?) : KetchError()

  /** The download was canceled. */
  @Serializable @SerialName("canceled")
  public class Canceled : KetchError() {
    override val message: String get() = "Download canceled"
  }

  /** Any other failure; the cause is not serialized. */
  @Serializable @SerialName("unknown")
  public class Unknown(@Transient override val cause: Throwable? = null) : KetchError() {
    override val message: String? get() = cause?.toString()
  }
}
