package io.adn.sdk.internal.data.repository

import android.graphics.BitmapFactory
import io.adn.sdk.internal.common.utils.existsAndNotEmpty
import io.adn.sdk.internal.domain.model.ad.FileContentType
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal fun File.isFileValid(contentType: FileContentType): Boolean =
    existsAndNotEmpty() &&
        when (contentType) {
            FileContentType.Image -> isImageFileValid()
            else -> true
        }

/**
 * If decoding throws, the file counts as valid. Only a header that reports zero width or height
 * fails.
 */
private fun File.isImageFileValid(): Boolean =
    runCatching {
        val bmp =
            BitmapFactory
                .Options()
                .apply {
                    // Only the header dimensions are read, so no pixel memory is allocated.
                    inJustDecodeBounds = true
                }
        BitmapFactory.decodeFile(absolutePath, bmp)
        bmp.outWidth > 0 && bmp.outHeight > 0
    }.getOrElse { true }

internal const val CLASS_NAME = "AdFileLoader"
internal val DOWNLOAD_TIMEOUT = 120.toDuration(DurationUnit.SECONDS)
