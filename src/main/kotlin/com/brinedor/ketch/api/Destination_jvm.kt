/*
 * Classifies a destination as a bare name, a directory or a file path, treating both '/' and '\'
 * as separators.
 */
package com.brinedor.ketch.api

// JVM: Support both / and \ separators

public fun Destination.isFile(): Boolean = !this.isName() && !this.isDirectory()

/**
 * "a/" is a directory, while "a/b" has a separator but no trailing one, so it is a file.
 */
public fun Destination.isDirectory(): Boolean = value.endsWith('/') || value.endsWith('\\')

public fun Destination.isName(): Boolean = !value.contains('/') && !value.contains('\\')
