/*
 * Hosts the Compose UI and reports visibility to the activity's MobileViewModel: onStart marks it
 * foreground and onStop clears that, so foreground is true only between those two callbacks.
 */
package one.agents.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        // ViewModelProvider(this) returns the same activity-scoped instance each time, so onStart
        // and onStop toggle one shared flag.
        ViewModelProvider(this)[MobileViewModel::class.java].observeForeground(active = true)
    }

    override fun onStop() {
        ViewModelProvider(this)[MobileViewModel::class.java].observeForeground(active = false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: the system bars are transparent and the app draws
        // behind them.
        enableEdgeToEdge()
        setContent {
            // Lets composables inside the app launch activity-result requests through this
            // activity's registry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides this) {
                OneAgentsMobileApp()
            }
        }
    }
}
