/*
 * Holds the version and revision strings that KetchApi republishes as public constants.
 */
package com.brinedor.ketch.api

/**
 * Build-time version constants.
 */
internal const val KETCH_BUILD_VERSION = "0.0.1-rc9"

internal const val KETCH_BUILD_REVISION = "543ba18"
