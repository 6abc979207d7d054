/*
 * Turns a runtime's raw avatar bytes into a small bitmap and draws it as a 30 dp rounded tile, or
 * shows an initial letter when there is no bitmap. decodeRuntimeAvatar reads only the image header
 * first, rejects mismatched or oversized input, then decodes at a power-of-two reduction and
 * returns null whenever a limit is broken. RuntimeAvatarImage keeps the bitmap in state keyed on
 * source and runtime identity and fetches it through the caller's load function, which can wrap
 * that decoder.
 */
package one.agents.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.max
import one.agents.mobile.contract.Runtime
import one.agents.mobile.net.RUNTIME_AVATAR_MAX_BYTES
import one.agents.mobile.net.RuntimeAvatarBytes

fun decodeRuntimeAvatar(value: RuntimeAvatarBytes): Bitmap? {
  if (value.bytes.size !in 1..RUNTIME_AVATAR_MAX_BYTES) return null
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeByteArray(value.bytes, 0, value.bytes.size, bounds)
  // The type read from the header must equal the declared mime, and each edge must be 1 to 8192
  // pixels.
  if (bounds.outMimeType != value.mime || bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return null
  if (bounds.outWidth.toLong() * bounds.outHeight > 16777216L) return null
  // Halve the decode size until the longest edge fits into 256 pixels.
  var sample = 1
  // Ceiling division of the longest edge: for 1000 px, sample goes 1, 2, 4, since 1000/2 = 500 is
  // still over 256 and 1000/4 = 250 fits.
  while ((max(bounds.outWidth, bounds.outHeight) + sample - 1) / sample > 256) sample *= 2
  // The decoded result is checked again, and 256 × 256 × 4 ARGB bytes is exactly 262144.
  return BitmapFactory.decodeByteArray(value.bytes, 0, value.bytes.size, BitmapFactory.Options().apply {
    inSampleSize = sample
    inPreferredConfig = Bitmap.Config.ARGB_8888
  })?.takeIf { it.width <= 256 && it.height <= 256 && it.allocationByteCount <= 262144 }
}

@Composable
fun RuntimeAvatarImage(
  runtime: Runtime?,
  fallbackName: String,
  source: Any?,
  modifier: Modifier = Modifier,
  loadEnabled: Boolean = true,
  load: suspend (Runtime) -> Bitmap?,
) {
  val avatarIdentity = listOf(source, runtime?.id, runtime?.avatar)
  // Keyed on identity, so a different runtime or source starts again from null instead of showing
  // the old picture.
  val avatar = remember(avatarIdentity) { mutableStateOf<Bitmap?>(null) }
  LaunchedEffect(avatarIdentity, loadEnabled) {
    // A bitmap already loaded is kept when only loadEnabled changes.
    if (!loadEnabled || avatar.value != null) return@LaunchedEffect
    val current = runtime ?: return@LaunchedEffect
    if (current.avatar == null) return@LaunchedEffect
    // Cancellation is rethrown so the effect stops when its keys change; any other failure leaves
    // the placeholder.
    avatar.value = try { load(current) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
  }
  // Only an exact #RRGGBB string is used; anything else falls back to the theme container color.
  val runtimeColor = runtime?.color
    ?.takeIf { it.matches(Regex("^#[a-fA-F0-9]{6}$")) }
    ?.let { Color(android.graphics.Color.parseColor(it)) }
  Surface(
    modifier = modifier.size(30.dp),
    shape = RoundedCornerShape(4.dp),
    color = runtimeColor ?: MaterialTheme.colorScheme.surfaceContainer,
  ) {
    if (avatar.value != null) {
      Image(
        avatar.value!!.asImageBitmap(),
        null,
        Modifier.clip(RoundedCornerShape(4.dp)).testTag("runtime-avatar-image"),
        contentScale = ContentScale.Crop,
      )
    } else {
      Box(Modifier.testTag("runtime-avatar-placeholder"), contentAlignment = Alignment.Center) {
        Text(
          text = (runtime?.name ?: fallbackName).take(1),
          color = if (runtimeColor != null) {
            // Bright backgrounds get black text, dark ones white.
            if (runtimeColor.luminance() > 0.45f) Color.Black else Color.White
          } else MaterialTheme.colorScheme.onSurface,
        )
      }
    }
  }
}
