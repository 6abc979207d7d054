package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/** Read-only policy snapshots. */
@Serializable data class ExecutionPolicy(val id: String, val runtimeId: String, val projectId: String? = null, val mode: String, val enforced: Boolean, val unattendedApproved: Boolean, val allowedActions: List<String>, val restrictionReason: String? = null)
