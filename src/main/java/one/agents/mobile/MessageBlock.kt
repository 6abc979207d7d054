/*
 * Describes the renderable pieces of a message: styled prose with heading level and indent, code
 * with its language, tables of styled cells, and rules.
 */
package one.agents.mobile

import androidx.compose.ui.text.AnnotatedString

sealed interface MessageBlock {
    data class Prose(
        val text: AnnotatedString,
        val heading: Int = 0,
        val indent: Int = 0,
    ) : MessageBlock

    data class CodeBlock(
        val text: String,
        val language: String,
    ) : MessageBlock

    data class Table(val rows: List<List<AnnotatedString>>) : MessageBlock

    data object Rule : MessageBlock
}
