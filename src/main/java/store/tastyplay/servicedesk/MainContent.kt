/*
 * Keeps the main screen's root composition and its fixed button, title and message texts as
 * composable lambdas held once in an object, so every read returns the same instance. Lambdas with
 * a RowScope receiver fit button content slots, and those without a receiver fit dialog title and
 * text slots.
 */
package store.tastyplay.servicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content of the main screen: app root, button labels and dialog texts. */
internal object MainContent {
    val app: @Composable () -> Unit = {
        ServiceApp()
    }

    /**
     * Passes the stored app lambda into ProShell rather than calling ServiceApp directly, so the
     * shell receives it as content.
     */
    val root: @Composable () -> Unit = {
        ProShell(app)
    }

    val backToOrders: @Composable RowScope.() -> Unit = {
        Text(text = "← Все заказы")
    }

    val edit: @Composable RowScope.() -> Unit = {
        Text(text = "Изменить")
    }

    val deleteItem: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val deleteOrder: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить заказ")
    }

    /**
     * Shows the same text as deleteItem and confirmDeleteItem but is a separate field, so changing
     * one label leaves the others as they are.
     */
    val confirmDeleteOrder: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val cancelDeleteOrder: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val deleteOrderTitle: @Composable () -> Unit = {
        Text(text = "Удалить заказ?")
    }

    val deleteOrderText: @Composable () -> Unit = {
        Text(text = "Заказ и его позиции будут удалены из этой книги. Перед удалением можно сохранить JSON-копию.")
    }

    val confirmDeleteItem: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val cancelDeleteItem: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val deleteItemTitle: @Composable () -> Unit = {
        Text(text = "Удалить позицию?")
    }

    val confirmRestore: @Composable RowScope.() -> Unit = {
        Text(text = "Восстановить")
    }

    val cancelRestore: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val restoreTitle: @Composable () -> Unit = {
        Text(text = "Заменить текущую книгу?")
    }
}
