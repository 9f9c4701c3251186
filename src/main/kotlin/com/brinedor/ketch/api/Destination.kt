package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * The destination for the downloaded file.
 *
 * Can be a file name, a file path or a directory path.
 *
 * Path validation supports both '/' and '\' separators on JVM regardless of
 * the current OS.
 */
@Serializable
@JvmInline
public value class Destination(public val value: String)
