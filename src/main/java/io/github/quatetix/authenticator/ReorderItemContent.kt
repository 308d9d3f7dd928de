/*
 * Draws one row of a reorder list. Each row shows the token title and account on single ellipsized
 * lines, followed by up and down buttons. The buttons call model.moveAccount with the row's login
 * id and an offset of -1 or +1. The position that enables each button comes from model.rows, not
 * from items. Both buttons are disabled while model.busy is true.
 */
package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

class ReorderItemContent(
    private val items: List<TokenRow>,
    private val model: AuthModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Uses equality lookup in model.rows. With three rows, index 0 disables up and index 2
        // (lastIndex) disables down.
        val rowIndex = model.rows.indexOf(row)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reorder-row"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text column the width the buttons leave free, so long titles
            // are ellipsized instead of pushing the buttons out.
            Column(Modifier.weight(1f)) {
                Text(row.token.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    row.token.account,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Keyed on model and row, so the same click object is kept across recompositions and
            // rebuilt only when either key changes.
            val moveUp = remember(model, row) { MoveUpAction(model, row) }
            // The content lambda builds a new MoveUpIconContent each time it runs and invokes it
            // at once.
            IconButton(
                onClick = moveUp,
                enabled = !model.busy && rowIndex > 0,
                content = { MoveUpIconContent(row)() },
            )
            val moveDown = remember(model, row) { MoveDownAction(model, row) }
            IconButton(
                onClick = moveDown,
                enabled = !model.busy && rowIndex < model.rows.lastIndex,
                content = { MoveDownIconContent(row)() },
            )
        }
    }
}

private class MoveUpAction(
    private val model: AuthModel,
    private val row: TokenRow,
) : () -> Unit {
    /**
     * An offset of -1 asks the model to move this login one place toward the start of the list.
     */
    override fun invoke() = model.moveAccount(row.login.id, -1)
}

private class MoveDownAction(
    private val model: AuthModel,
    private val row: TokenRow,
) : () -> Unit {
    /**
     * An offset of +1 asks the model to move this login one place toward the end of the list.
     */
    override fun invoke() = model.moveAccount(row.login.id, 1)
}

private class MoveUpIconContent(
    private val row: TokenRow,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The row title goes into the content description so accessibility services can tell apart
        // the buttons of each row.
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = "Move ${row.token.title} up",
        )
    }
}

private class MoveDownIconContent(
    private val row: TokenRow,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Move ${row.token.title} down",
        )
    }
}
