/*
 * A stateless singleton function that ignores its argument and returns null.
 */
package one.agents.mobile

/** Default content type for list items: always null. */
object ConversationDetailNullContentType : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? {
    return null
  }
}
