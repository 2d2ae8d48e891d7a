/*
 * Checks that ErrorBanner composes nothing for a null message and shows the text once the state
 * holding the message becomes non-null and the banner recomposes.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorBannerTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun drawsNothingOnNullAndTheMessageOtherwise() {
        var message by mutableStateOf<String?>(null)
        rule.setContent { ErrorBanner(message) }
        // Zero children means no semantics node at all under the root for null, not even an empty
        // container.
        rule.onRoot().onChildren().assertCountEquals(0)

        message = "ارتباط با سرور برقرار نشد"
        rule.onNodeWithText("ارتباط با سرور برقرار نشد").assertIsDisplayed()
    }
}
