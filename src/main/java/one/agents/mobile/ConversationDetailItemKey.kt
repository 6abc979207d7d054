/*
 * Adapts a per-item key function to index lookup over a fixed list.
 */
package one.agents.mobile

/** Maps a list index to the key of the item at that index. */
internal class ConversationDetailItemKey(
  private val key: (ConversationTimelineRow) -> Any,
  private val items: List<ConversationTimelineRow>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    // An index outside items throws IndexOutOfBoundsException.
    return key(items[index])
  }
}
