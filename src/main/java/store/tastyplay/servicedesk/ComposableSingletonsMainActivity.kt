package store.tastyplay.servicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content of the main screen: app root, button labels and dialog texts. */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Stored once, so ProShell gets the same content instance on every recomposition.
     */
    val `lambda$-141862250`: @Composable () -> Unit = {
        ServiceApp()
    }

    /**
     * Root content: ServiceApp inside ProShell. The property is read only when the lambda runs, so
     * declaration order here does not matter.
     */
    val `lambda$-1638253658`: @Composable () -> Unit = {
        ProShell(`ComposableSingletons$MainActivityKt`.`lambda$-141862250`)
    }

    /**
     * The RowScope receiver fits button slots. Vals with equal text are separate instances, so
     * editing one leaves the others unchanged.
     */
    val `lambda$2004536637`: @Composable RowScope.() -> Unit = {
        Text(text = "← Все заказы")
    }

    val `lambda$1988768692`: @Composable RowScope.() -> Unit = {
        Text(text = "Изменить")
    }

    val `lambda$10001949`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val `lambda$-316538700`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить заказ")
    }

    val `lambda$1934969602`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val `lambda$-913416828`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * With no RowScope receiver, these fill dialog title and text slots.
     */
    val `lambda$-882894775`: @Composable () -> Unit = {
        Text(text = "Удалить заказ?")
    }

    val `lambda$-159604342`: @Composable () -> Unit = {
        Text(text = "Заказ и его позиции будут удалены из этой книги. Перед удалением можно сохранить JSON-копию.")
    }

    val `lambda$-1492945469`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    val `lambda$-46364603`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val `lambda$-15842550`: @Composable () -> Unit = {
        Text(text = "Удалить позицию?")
    }

    val `lambda$-625893244`: @Composable RowScope.() -> Unit = {
        Text(text = "Восстановить")
    }

    val `lambda$820687622`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val `lambda$851209675`: @Composable () -> Unit = {
        Text(text = "Заменить текущую книгу?")
    }
}
