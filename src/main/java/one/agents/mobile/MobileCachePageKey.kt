/*
 * Keys a cached page by resource and feed, kind defaulting to directory entries.
 */
package one.agents.mobile

import one.agents.mobile.local.CacheResourceKind

internal data class MobileCachePageKey(
    val resourceId: String,
    val feedId: String,
    val kind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY,
)
