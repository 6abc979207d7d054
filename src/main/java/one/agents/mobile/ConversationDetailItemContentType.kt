/*
 * Adapts a per-item content type function to index lookup; the result may be null.
 */
package one.agents.mobile

/** Maps a list index to the content type of the item at that index. */
internal class ConversationDetailItemContentType(
  private val contentType: (ConversationTimelineRow) -> Any?,
  private val items: List<ConversationTimelineRow>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Indexes the captured list, so an out-of-range index throws.
    return contentType(items[index])
  }
}
