/*
 * Pairs an owner and a space id, and rejects invalid ids at construction through `checkId`.
 */
package one.agents.mobile.net

/** The owner/space binding; both ids are validated on construction. */
data class OwnerBinding(val ownerId: String, val spaceId: String) {
    init {
        checkId(ownerId)
        checkId(spaceId)
    }
}
