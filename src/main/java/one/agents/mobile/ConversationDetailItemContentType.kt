/*
 * Adapts a per-item content type function to index lookup; the result may be null.
 */
package one.agents.mobile

/** Maps a list index to the content type of the item at that index. */
class ConversationDetailItemContentType(
  private val contentType: (TranscriptItem) -> Any?,
  private val items: List<TranscriptItem>
) : (Int) -> Any? {
  override fun invoke(value: Int): Any? {
    // Indexes the captured list, so an out-of-range index throws.
    return contentType(items[value])
  }
}
