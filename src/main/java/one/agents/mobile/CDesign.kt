/*
 * Defines the app's shared Compose styling: an accent color, a font family and type scale, and
 * four small composables built on them. cTypography chooses the type scale from a language tag.
 * The composables read colors and text styles from MaterialTheme, so they must be called inside a
 * theme. Selection state stays with the caller, who passes in the current index or key plus a
 * callback that receives the tapped item. Fields and tabs get test tags built from their label or
 * category strings.
 */
package one.agents.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used directly for the focused field indicator and the selected-tab underline, not read from the
 * color scheme.
 */
val COrange = Color(0xFFF37021)

/**
 * Regular is the default weight; styles asking for SemiBold use the second face.
 */
val CFont = FontFamily(Font(R.font.manrope_regular), Font(R.font.manrope_semibold, FontWeight.SemiBold))

/**
 * Styles left out here (the display sizes, headlineLarge, headlineMedium and titleSmall) keep the
 * Material defaults, so they do not use CFont.
 */
val CTypography = Typography(
    headlineSmall = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold, fontFamily = CFont),
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = CFont),
    titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = CFont),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontFamily = CFont),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp, fontFamily = CFont),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, fontFamily = CFont),
    labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = CFont),
    labelMedium = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, fontFamily = CFont),
    labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontFamily = CFont)
)

/**
 * Matching is a case-insensitive prefix test. "zh-Hant" or "ZH" gets the serif copy, while "en-US"
 * gets CTypography itself, the same instance each time.
 */
fun cTypography(language: String): Typography {
    if (!language.startsWith("zh", ignoreCase = true)) return CTypography
    // Local extension that copies all fifteen styles, including the defaulted ones. It replaces
    // only fontFamily, so size, line height and weight from CTypography carry over.
    fun Typography.serif() = copy(
        displayLarge = displayLarge.copy(fontFamily = FontFamily.Serif),
        displayMedium = displayMedium.copy(fontFamily = FontFamily.Serif),
        displaySmall = displaySmall.copy(fontFamily = FontFamily.Serif),
        headlineLarge = headlineLarge.copy(fontFamily = FontFamily.Serif),
        headlineMedium = headlineMedium.copy(fontFamily = FontFamily.Serif),
        headlineSmall = headlineSmall.copy(fontFamily = FontFamily.Serif),
        titleLarge = titleLarge.copy(fontFamily = FontFamily.Serif),
        titleMedium = titleMedium.copy(fontFamily = FontFamily.Serif),
        titleSmall = titleSmall.copy(fontFamily = FontFamily.Serif),
        bodyLarge = bodyLarge.copy(fontFamily = FontFamily.Serif),
        bodyMedium = bodyMedium.copy(fontFamily = FontFamily.Serif),
        bodySmall = bodySmall.copy(fontFamily = FontFamily.Serif),
        labelLarge = labelLarge.copy(fontFamily = FontFamily.Serif),
        labelMedium = labelMedium.copy(fontFamily = FontFamily.Serif),
        labelSmall = labelSmall.copy(fontFamily = FontFamily.Serif)
    )
    // A new Typography is built on every call for a "zh" tag.
    return CTypography.serif()
}

/**
 * The sweep gradient starts and ends on the same color so no seam shows where it closes.
 * RoundedCornerShape(50) means 50 percent corners, which makes the box a circle.
 */
@Composable
fun DawnRing() = Box(
    Modifier
        .size(20.dp)
        .background(
            Brush.sweepGradient(
                listOf(
                    Color(0xFF6171FD),
                    Color(0xFFC478B6),
                    Color(0xFFFFCC76),
                    Color(0xFF6171FD)
                )
            ),
            RoundedCornerShape(50)
        ),
    contentAlignment = Alignment.Center
) {
    // The 13dp disc in the background color covers the center. That leaves a ring (20 - 13) / 2 =
    // 3.5dp wide.
    Box(
        Modifier
            .size(13.dp)
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(50))
    )
}

/**
 * Bottom bar with one item per label. icons is indexed by the same position, so it needs at least
 * labels.size entries or it throws. A selected value outside 0 until labels.size highlights no
 * item.
 */
@Composable
fun CNavigation(
    selected: Int,
    select: (Int) -> Unit,
    labels: List<String>,
    icons: List<ImageVector>
) = Surface(color = MaterialTheme.colorScheme.background) {
    // The padding is inside the Surface, so its background also fills the area behind the system
    // navigation bar.
    Column(Modifier.navigationBarsPadding()) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(Modifier.fillMaxWidth().height(64.dp)) {
            // Each item has weight 1f, so all items are the same width; with four labels each one
            // takes a quarter of the row.
            labels.forEachIndexed { i, s ->
                Column(
                    Modifier.weight(1f).fillMaxHeight().clickable { select(i) }.padding(top = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon and the text share one tint, so they always change together on
                    // selection.
                    val color = if (i == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Box(
                        Modifier
                            .width(48.dp)
                            .height(30.dp)
                            .background(if (i == selected) Color(0xFFFFF0E4) else Color.Transparent, RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description is null, leaving the label text below as the
                        // only description.
                        Icon(icons[i], null, Modifier.size(21.dp), tint = color)
                    }
                    Text(
                        s,
                        Modifier.padding(top = 3.dp),
                        color = color,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Label-above text field with hoisted state. It shows only the value the caller passes back after
 * change fires.
 */
@Composable
fun CField(
    value: String,
    change: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    minLines: Int = 1
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    // The tag embeds the label, so two fields with the same label get the same tag.
    TextField(
        value,
        change,
        Modifier.fillMaxWidth().testTag("field:$label"),
        minLines = minLines,
        shape = RoundedCornerShape(3.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            focusedIndicatorColor = COrange,
            unfocusedIndicatorColor = MaterialTheme.colorScheme.outlineVariant
        )
    )
}

/**
 * Each pair is (category key, display label). Selection and the test tag both use the key, never
 * the label.
 */
@Composable
fun CCategoryTabs(items: List<Pair<String, String>>, selected: String, choose: (String) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(20.dp),
    verticalAlignment = Alignment.Top
) {
    items.forEach { (category, label) ->
        Column(
            Modifier
                .clickable { choose(category) }
                .padding(vertical = 6.dp)
                .testTag("category:$category")
        ) {
            Text(
                label,
                color = if (category == selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.height(10.dp))
            // The underline is always laid out and only turns transparent when the tab is
            // unselected. This keeps every tab the same height, so switching selection does not
            // shift the layout.
            Box(Modifier.width(24.dp).height(2.dp).background(if (category == selected) COrange else Color.Transparent))
        }
    }
}
