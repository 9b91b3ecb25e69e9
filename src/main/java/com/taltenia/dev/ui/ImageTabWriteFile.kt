/*
 * Writes the whole byte array into the file, replacing any earlier contents.
 */
package com.taltenia.dev.ui

import java.io.File

/**
 * Writes the given bytes to the result file.
 */
internal class ImageTabWriteFile(
    private val file: File,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke() { file.writeBytes(bytes) }
}
