/*
 * Parses chat message Markdown with commonmark, including tables, strikethrough and autolinks,
 * into a flat list of MessageBlock values and renders them in Compose. parseMessageMarkdown walks
 * the node tree, turning inline nodes into styled AnnotatedString spans and block nodes into
 * Prose, CodeBlock, Table or Rule entries, with list and quote nesting flattened into text
 * prefixes and an indent level. MessageMarkdown shows the raw text at once, then parses off the
 * main thread after a short delay and swaps in the blocks. Every link tap is checked again by
 * allowedMessageLink before opening, and a failed open is reported below the message.
 */
package one.agents.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text as TextNode
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Built once at file level and reused for every parse, including the parses run on
 * Dispatchers.Default.
 */
private val messageParser = Parser.builder()
    .extensions(listOf(TablesExtension.create(), StrikethroughExtension.create(), AutolinkExtension.create()))
    .build()

/**
 * onLink receives the exact destination string of a tapped link that passed allowedMessageLink;
 * the default ignores taps.
 */
internal fun parseMessageMarkdown(
    content: String,
    onLink: (String) -> Unit = {},
): List<MessageBlock> {
    // Any exception, including the IllegalStateException thrown by check in admit, drops the
    // partial result and returns the whole content as one unstyled Prose block.
    return try {
        val result = mutableListOf<MessageBlock>()
        // One counter is shared by the block walk and every inline walk, so the 20000 cap counts
        // all nodes admitted for the whole message, not per paragraph.
        var visited = 0
        // Limits nesting depth and total node count; exceeding either falls back to plain text.
        fun admit(depth: Int) {
            check(depth <= 32)
            visited += 1
            check(visited <= 20000)
        }
        // Inline depth restarts at 0 for each block, so the 32 limit applies to inline nesting
        // separately from block nesting, while visited keeps growing.
        fun Node.inline(): AnnotatedString = buildAnnotatedString {
            fun appendNode(current: Node, depth: Int) {
                admit(depth)
                fun appendChildren() = current.children().forEach { appendNode(it, depth + 1) }
                when (current) {
                    is TextNode -> append(current.literal)
                    is SoftLineBreak -> append(" ")
                    is HardLineBreak -> append("\n")
                    is Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(current.literal) }
                    is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendChildren() }
                    is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendChildren() }
                    is Strikethrough -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { appendChildren() }
                    is Link -> {
                        val destination = current.destination
                        // A rejected destination keeps its text but gets no link annotation or
                        // underline, so tapping it does nothing.
                        if (allowedMessageLink(destination)) {
                            // The interaction listener routes the tap to onLink with the captured
                            // destination.
                            val link = LinkAnnotation.Url(
                                destination,
                                styles = TextLinkStyles(
                                    SpanStyle(textDecoration = TextDecoration.Underline),
                                ),
                                linkInteractionListener = { onLink(destination) },
                            )
                            withLink(link) { appendChildren() }
                        } else appendChildren()
                    }
                    is Image -> appendChildren()
                    is HtmlInline -> append(current.literal)
                    else -> appendChildren()
                }
            }
            // Images contribute only their alt text as children, and inline HTML is appended as
            // literal characters.
            children().forEach { appendNode(it, 0) }
        }
        // Appends blocks to result in document order; prefix is a list or quote marker that only a
        // Paragraph actually prints.
        fun Node.addBlock(depth: Int, prefix: String = "") {
            admit(depth)
            // Paragraph indent is the block depth capped at 4, so a paragraph nested six levels
            // deep is still indented 4. Table rows come from the head and body sections flattened
            // in order, so the header row is always first. Ordered list numbers start at
            // markerStartNumber or 1: a list beginning at 3 yields "3. ", "4. ", "5. ". Only an
            // item's first child gets the marker, later children only the deeper indent. Every
            // child of a quote gets "› ". Other containers recurse with unchanged depth and
            // prefix.
            when (val node = this) {
                is Paragraph -> result += MessageBlock.Prose(
                    AnnotatedString(prefix) + node.inline(), indent = depth.coerceAtMost(4),
                )
                is Heading -> result += MessageBlock.Prose(node.inline(), heading = node.level)
                is FencedCodeBlock -> result += MessageBlock.CodeBlock(node.literal, node.info ?: "")
                is IndentedCodeBlock -> result += MessageBlock.CodeBlock(node.literal, "")
                is ThematicBreak -> result += MessageBlock.Rule
                is HtmlBlock -> result += MessageBlock.Prose(AnnotatedString(node.literal))
                is TableBlock -> result += MessageBlock.Table(
                    node.children().flatMap { it.children() }.filterIsInstance<TableRow>().map { row ->
                        row.children().filterIsInstance<TableCell>().map { it.inline() }.toList()
                    }.toList(),
                )
                is OrderedList -> node.children().forEachIndexed { index, item ->
                    item.children().forEachIndexed { itemIndex, child ->
                        child.addBlock(
                            depth + 1,
                            if (itemIndex == 0) "${(node.markerStartNumber ?: 1) + index}. " else "",
                        )
                    }
                }
                is BulletList -> node.children().forEach { item ->
                    item.children().forEachIndexed { itemIndex, child ->
                        child.addBlock(depth + 1, if (itemIndex == 0) "• " else "")
                    }
                }
                is BlockQuote -> node.children().forEach { it.addBlock(depth + 1, "› ") }
                else -> node.children().forEach { it.addBlock(depth, prefix) }
            }
        }
        // Top-level blocks start at depth 0, and toList hands back a read-only copy of the
        // accumulated list.
        messageParser.parse(content).children().forEach { it.addBlock(0) }
        result.toList()
    } catch (e: Exception) {
        listOf(MessageBlock.Prose(AnnotatedString(content)))
    }
}

@Composable
internal fun MessageMarkdown(
    content: String,
    modifier: Modifier = Modifier,
    openLink: ((String) -> Unit)? = null,
) {
    // Without an openLink argument, links open through the platform UriHandler.
    val uriHandler = LocalUriHandler.current
    // rememberUpdatedState lets the per-content link lambda always call the newest handler without
    // reparsing when openLink or the UriHandler changes.
    val currentOpenLink = rememberUpdatedState(
        openLink ?: remember(uriHandler) { { url: String -> uriHandler.openUri(url) } },
    )
    // Keyed on content, so a new message resets blocks to null and the raw text shows until the
    // new parse finishes.
    var blocks by remember(content) { mutableStateOf<List<MessageBlock>?>(null) }
    var failedLink by remember(content) { mutableStateOf<String?>(null) }
    // Checks the URL again before opening; a successful open clears any earlier failure, and a
    // thrown exception stores the URL so it is shown below the message.
    val openCheckedLink = remember(content) { { url: String ->
        if (allowedMessageLink(url)) {
            try {
                currentOpenLink.value(url)
                failedLink = null
            } catch (e: Exception) {
                failedLink = url
            }
        }
    } }
    // Keyed on content, so a change cancels the running effect; content that changes again within
    // 60 ms is never parsed.
    LaunchedEffect(content) {
        delay(60)
        // Parsing runs on the Default dispatcher, and the state write happens back in the effect's
        // own context.
        blocks = withContext(Dispatchers.Default) { parseMessageMarkdown(content, onLink = openCheckedLink) }
    }
    SelectionContainer {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Copied to a local so the delegated state can be smart-cast after the null check.
            val ready = blocks
            if (ready == null) {
                Text(content, style = MaterialTheme.typography.bodyLarge)
            } else for (block in ready) when (block) {
                is MessageBlock.Prose -> Text(
                    block.text,
                    Modifier.fillMaxWidth().padding(start = (block.indent * 8).dp),
                    style = when (block.heading) {
                        // Heading levels 1 and 2 get distinct styles, 3 to 6 share one, and
                        // ordinary prose with no heading level falls through to bodyLarge.
                        1 -> MaterialTheme.typography.headlineSmall
                        2 -> MaterialTheme.typography.titleLarge
                        in 3..6 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.bodyLarge
                    },
                )
                is MessageBlock.CodeBlock -> Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        // The language label appears only when the fence carried a non-blank info
                        // string.
                        if (block.language.isNotBlank()) Text(
                            block.language,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // softWrap false with horizontal scrolling keeps each code line unbroken
                        // instead of wrapping it.
                        Row(
                            Modifier.fillMaxWidth().testTag("message-code")
                                .horizontalScroll(rememberScrollState()),
                        ) {
                            Text(
                                block.text,
                                softWrap = false,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontFamily = FontFamily.Monospace,
                                ),
                            )
                        }
                    }
                }
                is MessageBlock.Table -> Column(
                    Modifier.fillMaxWidth().testTag("message-table")
                        .horizontalScroll(rememberScrollState()),
                ) {
                    // Every cell is 180 dp wide so columns line up across rows, and only the first
                    // row is bold.
                    block.rows.forEachIndexed { rowIndex, cells ->
                        Row {
                            cells.forEach { cell ->
                                Text(
                                    cell,
                                    Modifier.width(180.dp).padding(12.dp),
                                    fontWeight = if (rowIndex == 0) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        // A divider follows every row, the last one included.
                        HorizontalDivider()
                    }
                }
                MessageBlock.Rule -> HorizontalDivider()
            }
            // Shown inside the selection container, so the failed URL can be selected and copied.
            failedLink?.let { url ->
                Text(
                    stringResource(R.string.message_link_unavailable),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(url, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

internal fun allowedMessageLink(value: String): Boolean {
    // Any whitespace or control character anywhere rejects the link before URI parsing.
    if (value.any { it.isWhitespace() || it.isISOControl() }) return false
    // Parse errors from the URI constructor become false through getOrDefault.
    return runCatching {
        val uri = URI(value)
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> uri.host?.isNotBlank() == true &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port in 1..65535)
            "mailto" -> uri.rawSchemeSpecificPart?.isNotBlank() == true
                && uri.rawSchemeSpecificPart?.startsWith("//") == false
            else -> false
        }
    }.getOrDefault(false)
}

/**
 * Lazily follows next pointers from the first child, so siblings are read only as the sequence is
 * consumed.
 */
private fun Node.children(): Sequence<Node> =
    generateSequence(firstChild) { it.next }
