package com.brinedor.ketch.api

/**
 * Const values are inlined into callers, so dependents must recompile to see a change.
 */
public const val KETCH_BUILD_VERSION: String = "0.0.2-dev1"
public const val KETCH_BUILD_REVISION: String = "4c817f5"
