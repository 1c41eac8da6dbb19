/*
 * Loads ad assets from a local cache keyed by URL and downloads them when the cached copy is
 * missing or fails validation. loadOrDownloadAdFile runs on the IO dispatcher under a time limit
 * and asks the storage repository for the URL's cache file. It returns that file as a cache hit
 * when the file is non-empty and, for images, decodes to positive bounds. Otherwise the bytes
 * stream into a temp file, are validated, and are then renamed onto the cache path, and the temp
 * file is deleted afterwards. fetchFile follows the same temp-then-rename path but returns
 * nothing.
 */
package io.adn.sdk.internal.data.repository

import android.graphics.BitmapFactory
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.existsAndNotEmpty
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.LoadedFile
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class AdFileLoaderImpl(
    private val remote: RemoteDataSource,
    private val storageRepository: StorageRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AdFileLoader {
    override suspend fun loadOrDownloadAdFile(
        url: String,
        contentType: FileContentType,
    ): Result<LoadedFile> =
        withContext(ioDispatcher) {
            // A timeout yields null, which becomes AssetDownloadError; failures from inside the
            // block are already non-null Results and pass through unchanged.
            withTimeoutOrNull(DOWNLOAD_TIMEOUT) {
                fetchAndCacheFileIfNeeded(
                    url = url,
                    contentType = contentType,
                )
            } ?: Result.failure(AdException(AdError.AssetDownloadError))
        }

    override suspend fun getAdFileContent(url: String): Result<String> =
        runCatching {
            remote.loadAdContent(url = url)
        }

    override suspend fun fetchFile(url: String) {
        withContext(ioDispatcher) {
            // Errors here, including a missing cache file or temp file, are discarded, so callers
            // get no signal of success or failure.
            runCatching {
                val file = createFileFromUrl(url = url) ?: throw AdException(AdError.AssetCacheError)
                val tempFile = createTempFile() ?: throw AdException(AdError.AssetCacheError)
                // As in downloadAndCacheFile, only a finished download is moved to the cache path.
                try {
                    downloadToTargetFile(url = url, targetFile = tempFile)
                    tempFile.renameTo(file)
                } finally {
                    tempFile.delete()
                }
            }
        }
    }

    private suspend fun fetchAndCacheFileIfNeeded(
        url: String,
        contentType: FileContentType,
    ): Result<LoadedFile> {
        val file = storageRepository.createFileFromUrl(url) ?: return Result.failure(AdException(AdError.AssetCacheError))
        // An existing, valid file skips the network entirely and is reported with cacheHit true.
        if (file.isFileValid(contentType)) {
            return Result.success(
                LoadedFile(
                    url = url,
                    contentType = contentType,
                    file = file,
                    cacheHit = true,
                ),
            )
        }

        return downloadAndCacheFile(url, file, contentType)
    }

    private fun createFileFromUrl(url: String): File? =
        storageRepository.createFileFromUrl(
            url = url,
        )

    private suspend fun downloadAndCacheFile(
        url: String,
        targetFile: File,
        contentType: FileContentType,
    ): Result<LoadedFile> {
        val tempFile = createTempFile() ?: return Result.failure(AdException(AdError.AssetCacheError))
        val result =
            runCatching {
                downloadToTargetFile(url, tempFile)
                // Validation runs on the temp file, so an empty or undecodable download never
                // reaches the cache path.
                if (!tempFile.isFileValid(contentType)) throw IOException("Downloaded file is not valid")
                tempFile.renameTo(targetFile)
                LoadedFile(
                    url = url,
                    contentType = contentType,
                    file = targetFile,
                    cacheHit = false,
                )
            }
        result.onFailure { e ->
            Logger.e(CLASS_NAME, e.message)
        }
        // Runs after both outcomes; when the rename has succeeded, the temp path is already gone
        // and this delete has nothing to remove.
        tempFile.delete()
        // Every failure is rewrapped as AssetDownloadError, with a message of the form "url:
        // <url>, <original message>".
        return result.fold(
            onSuccess = {
                Result.success(it)
            },
            onFailure = {
                Result.failure(
                    AdException(
                        AdError.AssetDownloadError,
                        "url: $url, ${it.message}",
                    ),
                )
            },
        )
    }

    private suspend fun downloadToTargetFile(
        url: String,
        targetFile: File,
    ) {
        val response = remote.loadAdFile(url = url)
        val writeChannel = targetFile.writeChannel()
        // Streams the response body into the file's write channel and closes the channel when the
        // copy finishes.
        response.copyAndClose(writeChannel)
    }

    private fun createTempFile(): File? = storageRepository.createTempFile()
}

/**
 * Non-image content types pass on the existence and non-empty check alone.
 */
internal fun File.isFileValid(contentType: FileContentType): Boolean =
    existsAndNotEmpty() &&
        when (contentType) {
            FileContentType.Image -> isImageFileValid()
            else -> true
        }

private fun File.isImageFileValid(): Boolean =
    runCatching {
        val options =
            BitmapFactory
                .Options()
                .apply {
                    // Only the header is read, so outWidth and outHeight are filled without
                    // allocating pixels; a file the decoder cannot parse leaves them at -1 and
                    // fails the check.
                    inJustDecodeBounds = true
                }
        BitmapFactory.decodeFile(absolutePath, options)
        options.outWidth > 0 && options.outHeight > 0
    }.getOrElse { true }

internal const val CLASS_NAME = "AdFileLoader"
/**
 * One limit of 120 seconds covers both the cache check and the download.
 */
internal val DOWNLOAD_TIMEOUT = 120.toDuration(DurationUnit.SECONDS)
