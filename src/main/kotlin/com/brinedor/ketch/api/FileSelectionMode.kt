package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * Controls how many files the user may select when presenting a
 * [FilePickerRequest].
 */
@Serializable
public enum class FileSelectionMode {
  /** User may select multiple files. */
  MULTIPLE,

  /** User selects exactly one file. */
  SINGLE,
}
