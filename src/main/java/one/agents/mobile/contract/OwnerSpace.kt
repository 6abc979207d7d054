package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * 单端下的一个可见运行空间。
 */
@Serializable
data class OwnerSpace(
    val ownerId: String,
    val spaceId: String,
    val label: String,
    val ownerType: String,
    val online: Boolean,
    val executionAvailable: Boolean,
    val schedulerOnline: Boolean,
    val schedulerTimeZone: String,
    val capabilities: List<String>,
    val limits: Limits,
    val dataEpoch: String,
    val platform: String? = null,
    val latencyMs: Long? = null,
)
