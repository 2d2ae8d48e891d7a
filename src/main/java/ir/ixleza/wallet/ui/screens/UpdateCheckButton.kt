/*
 * Shows the update-check action as a text button that becomes a small spinner while
 * `updateChecking` is true. A tap launches a coroutine in the given `scope`. That coroutine builds
 * an `UpdateCheckAction` from the shared context, the `updateChecking` flag and the `appCode`
 * state, then invokes it with its own coroutine scope. The caller owns both states, so they
 * outlive this button.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The check-for-update button (a spinner while checking). */
internal class UpdateCheckButton(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val updateChecking: MutableState<Boolean>,
    private val appCode: MutableState<Int>,
) {
    @Composable operator fun invoke() {
        // While the check runs, the spinner replaces the button, so no second tap can start
        // another fetch.
        if (updateChecking.value) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            TextButton(
                onClick = {
                    if (!updateChecking.value) scope.launch { UpdateCheckAction(ctx, updateChecking, appCode)(this) }
                },
            ) { Text("بررسی") }
        }
    }
}
