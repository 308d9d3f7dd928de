/*
 * Builds the content of one item in a lazy list of token cards. The index is resolved to a row in
 * items, and the row is drawn inside a full-width rounded card. The model, the copy callback and
 * the three shared states are passed unchanged to AuthCardContent, so every card works on the same
 * state objects.
 */
package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Implements the composable (LazyItemScope, Int) -> Unit type, so an instance can be handed to a
 * lazy list as item content.
 */
class CardItemContent(
    private val items: List<TokenRow>,
    private val model: AuthModel,
    private val onCopy: (String) -> Unit,
    private val computerRowState: MutableState<TokenRow?>,
    private val removeState: MutableState<TokenRow?>,
    private val secondsState: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be sized from this same items list.
        val row = items[index]
        // Remembered per item, so each card keeps its own menu flag, which starts false and resets
        // when the item leaves composition.
        val showMenu = remember { mutableStateOf(false) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("token-card"),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            AuthCardContent(
                model = model,
                row = row,
                onCopy = onCopy,
                menuState = showMenu,
                computerRowState = computerRowState,
                removeState = removeState,
                secondsState = secondsState,
            )
        }
    }
}
