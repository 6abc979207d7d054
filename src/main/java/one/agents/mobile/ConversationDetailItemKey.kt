/*
 * Adapts a per-item key function to index lookup over a fixed list.
 */
package one.agents.mobile

/** Maps a list index to the key of the item at that index. */
class ConversationDetailItemKey(
  private val key: (TranscriptItem) -> Any,
  private val items: List<TranscriptItem>
) : (Int) -> Any {
  override fun invoke(value: Int): Any {
    // An index outside items throws IndexOutOfBoundsException.
    return key(items[value])
  }
}
