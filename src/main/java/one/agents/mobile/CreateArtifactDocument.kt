/*
 * Asks the system picker to create a new openable document typed by the artifact's MIME and
 * prefilled with its display name, and returns the chosen Uri.
 */
package one.agents.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

internal class CreateArtifactDocument : ActivityResultContract<PreparedArtifact, Uri?>() {
    override fun createIntent(context: Context, input: PreparedArtifact): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.metadata.mime)
            .putExtra(
                Intent.EXTRA_TITLE,
                artifactDisplayName(input.metadata.name),
            )

    override fun parseResult(
        resultCode: Int,
        intent: Intent?,
    ) = if (resultCode == android.app.Activity.RESULT_OK) intent?.data else null
}
