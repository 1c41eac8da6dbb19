/*
 * Turns a native-ad bid payload into ad metadata, then loads that metadata into a ready ad entity.
 * The work has two phases. loadAdMetadata parses the bid JSON, reports the bid, parses its adm
 * markup into a DTO and maps each asset without downloading anything. loadNativeAdAssets takes
 * that metadata and downloads image files. For each video it resolves the VAST tag, downloads the
 * media and merges the VAST trackers into local copies of the tracker lists. The merged result is
 * then checked for creatives, impression trackers and a valid link. The second phase consumes the
 * first phase's output, so the calls must run in that order.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.isNotEmptyOrBlank
import io.adn.sdk.internal.data.dto.NativeAdDto
import io.adn.sdk.internal.data.mapper.mapAdMeasurementVerificationResources
import io.adn.sdk.internal.data.mapper.mapToBidResponse
import io.adn.sdk.internal.data.mapper.mapAspectRatio
import io.adn.sdk.internal.data.mapper.mapToNativeAdImage
import io.adn.sdk.internal.data.mapper.mapToNativeAdVideo
import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.BidResponse
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.LoadedFile
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.NativeAdAssetMetadata
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.model.ad.NativeAdMetadata
import io.adn.sdk.internal.domain.model.ad.VastAdEntity
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.model.ad.isValid
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.NativeAdLoader
import io.adn.sdk.internal.domain.repository.VastLoader
import io.adn.sdk.publisher.AdnAdPlacement

internal class NativeAdLoaderImpl(
    private val jsonParser: AdJsonParser,
    private val vastLoader: VastLoader,
    private val fileLoader: AdFileLoader,
    private val diagnosticReporter: DiagnosticReporter,
) : NativeAdLoader {
    override suspend fun loadAdMetadata(bidPayload: String): NativeAdMetadata {
        val bidResponse = parseBid(bidPayload)

        val nativeAdDto = parseBidContent(bidResponse.adm)

        val assets =
            nativeAdDto.native.assets.mapNotNull {
                when {
                    it.title != null ->
                        mapToNativeAdTitleMetadata(
                            id = it.id,
                            text = it.title.text,
                        )
                    it.data != null ->
                        mapToNativeAdDataMetadata(
                            id = it.id,
                            dataObject = it.data,
                        )
                    it.img != null ->
                        NativeAdAssetMetadata.ImageMetadata(
                            id = it.id,
                            url = it.img.url,
                            aspectRatio = mapAspectRatio(it.img.ext?.aspectratio),
                        )
                    it.video != null ->
                        NativeAdAssetMetadata.VideoMetadata(
                            id = it.id,
                            vastTag = it.video.vasttag,
                            aspectRatio = mapAspectRatio(it.video.ext?.aspectratio),
                        )
                    else -> null
                }
            }

        val link =
            AdLink(
                url = nativeAdDto.native.link.url,
                clickTrackers = (nativeAdDto.native.link.clicktrackers ?: emptyList()).toMutableList(),
            )

        return NativeAdMetadata(
            assets = assets,
            link = link,
            impressionTrackers = nativeAdDto.native.imptrackers.toMutableList(),
            extra = bidResponse.extras,
            adMeasurementVerificationResources = nativeAdDto.native.eventtrackers.mapAdMeasurementVerificationResources(),
        )
    }

    /**
     * Assets load one after another in metadata order. The first failure throws and aborts the
     * whole load, so partial entities are never returned.
     */
    override suspend fun loadNativeAdAssets(metadata: NativeAdMetadata): NativeAdEntity {
        // Both tracker lists are copied so that VAST trackers added during video loading go into
        // these copies and leave the incoming metadata's lists unchanged.
        val impTrackers = metadata.impressionTrackers.toMutableList()
        val clickTrackers = metadata.link.clickTrackers.toMutableList()

        val assets =
            metadata.assets.map { asset ->
                when (asset) {
                    is NativeAdAssetMetadata.ImageMetadata ->
                        loadNativeAdImage(
                            id = asset.id,
                            imageUrl = asset.url,
                            imageAspectRatio = asset.aspectRatio.toString(),
                        )
                    is NativeAdAssetMetadata.VideoMetadata ->
                        loadNativeAdVideo(
                            id = asset.id,
                            vastTag = asset.vastTag,
                            aspectRatio = asset.aspectRatio.toString(),
                            impTrackers = impTrackers,
                            clickTrackers = clickTrackers,
                        )

                    is NativeAdAssetMetadata.TitleMetadata ->
                        mapToNativeAdTitle(
                            id = asset.id,
                            text = asset.text,
                        )

                    is NativeAdAssetMetadata.DataMetadata ->
                        mapToNativeAdData(
                            id = asset.id,
                            value = asset.value,
                        )
                }
            }

        // map keeps one output per input, so this only fires when the metadata itself had no
        // assets.
        if (assets.isEmpty()) {
            throw AdException(AdError.NoCreativesError)
        }

        // This check runs after video loading, so VAST impression trackers count. For example,
        // metadata with an empty impression list but one video whose VAST has one impression
        // tracker passes here.
        if (!impTrackers.isNotEmptyOrBlank()) {
            throw AdException(AdError.NoImpressionTrackersError)
        }

        val link =
            AdLink(
                url = metadata.link.url,
                clickTrackers = clickTrackers,
            )

        if (!link.isValid()) {
            throw AdException(AdError.NoClickTrackingError)
        }

        return NativeAdEntity(
            assets = assets,
            link = link,
            impressionTrackers = impTrackers,
            extra = metadata.extra,
            adMeasurementVerificationResources = metadata.adMeasurementVerificationResources,
        )
    }

    /**
     * The bid is always mapped as the NATIVE placement.
     */
    private fun parseBid(bidPayload: String): BidResponse {
        return mapToBidResponse(
            AdnAdPlacement.NATIVE,
            jsonParser.parseBidResponse(bidPayload),
        ).also {
            // Bid info is reported before the adm is parsed, so it is recorded even if content
            // parsing later throws.
            diagnosticReporter.updateBidInfo(it)
        }
    }

    private fun parseBidContent(adm: String): NativeAdDto {
        return jsonParser.parseNativeAdContent(adm)
    }

    private suspend fun loadAssetFile(
        url: String,
        contentType: FileContentType,
    ): LoadedFile {
        // A failed load is logged under the NativeAdLoader tag. getOrThrow then rethrows the
        // failure to the caller of loadNativeAdAssets.
        return fileLoader
            .loadOrDownloadAdFile(
                url = url,
                contentType = contentType,
            ).onFailure {
                Logger.e("NativeAdLoader", it)
            }.getOrThrow()
    }

    private suspend fun loadAssetVast(vastTag: String): VastAdEntity {
        // vastLoader is called directly as a function. A failure is rethrown by getOrThrow without
        // being logged here.
        return vastLoader(vastTag).getOrThrow()
    }

    private suspend fun loadNativeAdImage(
        id: Int,
        imageUrl: String,
        imageAspectRatio: String,
    ): NativeAdAsset.Media.Image {
        val file =
            loadAssetFile(
                url = imageUrl,
                contentType = FileContentType.Image,
            )

        // The aspect ratio arrives already converted to a string by the caller's toString on the
        // metadata value.
        return mapToNativeAdImage(id, imageUrl, imageAspectRatio, file)
    }

    private suspend fun loadNativeAdVideo(
        id: Int,
        vastTag: String,
        aspectRatio: String,
        impTrackers: MutableList<String>,
        clickTrackers: MutableList<String>,
    ): NativeAdAsset.Media.Video {
        val vastAdEntity = loadAssetVast(vastTag)

        // Only the first linear creative is used, and any others are ignored. A VAST response with
        // no linear creative fails the whole ad with NoCreativesError, even if other assets loaded
        // fine.
        val linearCreative =
            vastAdEntity.creatives.filterIsInstance<VastCreative.Linear>().firstOrNull()
                ?: throw AdException(AdError.NoCreativesError)

        val file =
            loadAssetFile(
                url = linearCreative.mediaFileUrl,
                contentType = FileContentType.Video,
            )

        // Trackers are appended only after the media file has loaded. These lists are the shared
        // copies from loadNativeAdAssets, so each video adds to the same lists.
        impTrackers.addAll(vastAdEntity.impressionTracking)
        clickTrackers.addAll(linearCreative.clickTracking)

        return mapToNativeAdVideo(id, aspectRatio, linearCreative, file)
    }
}
