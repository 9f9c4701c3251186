package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/** The system a Ketch instance runs on. */
@Serializable
public data class SystemInfo(val os: String, val arch: String, val javaVersion: String)
