/*
 * Holds the save and cancel button contents for the editor dialogs as stored composable lambdas,
 * so each read returns the same instance.
 */
package store.tastyplay.servicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels for the editor dialogs. */
internal object DeskFormLabels {
    val save: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    val cancel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
