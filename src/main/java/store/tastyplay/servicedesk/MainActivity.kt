/*
 * Builds the service-desk screens over a DeskBook: a list of orders with workshop tools, and one
 * order's screen with its works, parts and payments. Every edit goes through DeskBook.change or
 * restore, and the screens read back book.book, so an edit is shown only after it reaches the
 * file. ServiceApp holds the open order's id, not the object, and looks it up again on each
 * recomposition. Money is summed in BigDecimal from the string qty and price that each position
 * stores, and the same lines feed the screen, the PDF and the month CSV.
 */
package store.tastyplay.servicedesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation, so a licence link in the launching intent is not checked or
        // toasted again when the activity is recreated.
        if (savedInstanceState == null) ProUi.accept(this, intent?.data)
        setContent(content = MainContent.root)
    }
}

/**
 * id is the value stored in a position's kind. title heads its section, add labels its button and
 * form, and name prefixes its lines in the PDF and CSV.
 */
private class Kind(val id: String, val title: String, val add: String, val name: String)

private val kinds = listOf(
    Kind("work", "Работы", "Добавить работу", "Работа"),
    Kind("part", "Запчасти", "Добавить запчасть", "Запчасть"),
    Kind("payment", "Платежи", "Добавить платёж", "Платёж"),
)
/**
 * Order matters: OrderForm checks index 0 as the client, and OrderScreen shows entries 1 to 3 by
 * dropping the first line of orderLines.
 */
private val orderFields = listOf("client" to "Клиент", "phone" to "Телефон", "car" to "Автомобиль", "note" to "Причина обращения")

/**
 * A null array gives size 0, so the !! is never reached for it.
 */
private fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.getJSONObject(it) }
private fun JSONObject.orders() = optJSONArray("orders").objects()
private fun JSONObject.items() = optJSONArray("items").objects()
/**
 * Amounts are kept as strings and read as BigDecimal, so sums carry no binary rounding; a missing
 * key or non-numeric text throws.
 */
private fun JSONObject.number(key: String) = BigDecimal(getString(key))
/**
 * Payments are saved with qty 1, so their sum is the paid amount.
 */
private fun JSONObject.sum() = number("qty") * number("price")
private fun JSONObject.sum(kind: String) =
    items().filter { it.getString("kind") == kind }.fold(BigDecimal.ZERO) { total, item -> total + item.sum() }
private fun JSONObject.total() = sum("work") + sum("part")
/**
 * Works plus parts minus payments; it turns negative when more was paid than charged.
 */
private fun JSONObject.due() = total() - sum("payment")
/**
 * Throws when the stored kind matches no entry of kinds.
 */
private fun JSONObject.kind() = kinds.first { it.id == getString("kind") }
/**
 * A work of qty 2 at 1500 reads "Замена масла: 2 × 1500,00 ₽ = 3000,00 ₽", as the tests expect; a
 * payment shows only its date and amount.
 */
private fun JSONObject.line() =
    if (getString("kind") == "payment") "${getString("date")}: ${deskMoney(sum())}"
    else "${getString("name")}: ${deskDecimal(number("qty"))} × ${deskMoney(number("price"))} = ${deskMoney(sum())}"

/**
 * Five lines shared by the order screen and the PDF.
 */
private fun totals(order: JSONObject) = listOf(
    "Работы" to order.sum("work"), "Запчасти" to order.sum("part"), "Итого" to order.total(),
    "Оплачено" to order.sum("payment"), "К оплате" to order.due(),
).map { (name, value) -> "$name: ${deskMoney(value)}" }

/** The work-order PDF's lines: the order's details, each position, then the sums. */
fun orderLines(order: JSONObject): List<String> =
    orderFields.map { (key, label) -> "$label: ${order.getString(key)}" } + "" +
        order.items().map { item -> "${item.kind().name} ${item.line()}" } + "" + totals(order)

/** The month CSV's rows: each work, part and payment dated in [month] (ГГГГ-ММ). */
fun monthRows(book: JSONObject, month: String): List<List<String>> = book.orders().flatMap { order ->
    order.items().filter { it.getString("date").startsWith("$month-") }.map { item ->
        listOf(
            item.getString("date"), order.getString("client"), order.getString("car"), item.kind().name, item.getString("name"),
            deskDecimal(item.number("qty")), deskDecimal(item.number("price")), deskDecimal(item.sum()),
        )
    }
}

@Composable
fun ServiceApp() {
    // The seed runs only when book.json is absent and gives an empty orders array.
    val book = rememberDeskBook { JSONObject().put("orders", JSONArray()) }
    val export = rememberDeskExporter()
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Looked up by id in the current book, so after a delete, or a restore that drops this order,
    // the list comes back.
    val order = book.book.orders().find { it.getString("id") == open }
    if (order == null) Orders(book, export) { open = it } else OrderScreen(book, order, export) { open = null }
}

@Composable
private fun Orders(book: DeskBook, export: (DeskOutput, Boolean) -> Unit, open: (String) -> Unit) {
    val orders = book.book.orders()
    var adding by remember { mutableStateOf(false) }
    val due = orders.fold(BigDecimal.ZERO) { sum, order -> sum + order.due() }
    DeskLayout("Заказы СТО", "Заказов: ${orders.size} · к оплате ${deskMoney(due)}") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            DeskAction("Новый заказ") { adding = true }
            if (orders.isEmpty()) DeskNotice("Заказов пока нет.")
            // New orders are appended, so reversing lists the newest first.
            orders.asReversed().forEach { order ->
                Card({ open(order.getString("id")) }, Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        "${order.getString("date")} · ${order.getString("client")}\n${order.getString("car")}\n" +
                            "Итого ${deskMoney(order.total())} · к оплате ${deskMoney(order.due())}",
                        Modifier.padding(12.dp),
                    )
                }
            }
            Workshop(book, export)
            // DeskAbout scrolls by itself, so it needs a bounded height inside this scrolling column.
            Box(Modifier.heightIn(max = 420.dp)) { DeskAbout(book, export) }
        }
    }
    // OrderForm hands over only the four text fields; the id, creation date and empty items array
    // are added here.
    if (adding) OrderForm(null, { adding = false }) { fields ->
        fields.put("id", deskId()).put("date", LocalDate.now().toString()).put("items", JSONArray())
        book.change { it.getJSONArray("orders").put(fields) }
        adding = false
    }
}

@Composable
private fun OrderForm(order: JSONObject?, close: () -> Unit, save: (JSONObject) -> Unit) {
    val context = LocalContext.current
    // One state per orderFields entry, matched by index, created once for the dialog's life and
    // filled from the edited order or left empty.
    val values = remember { orderFields.map { mutableStateOf(order?.getString(it.first).orEmpty()) } }
    DeskForm(if (order == null) "Новый заказ" else "Изменить заказ", close, {
        if (deskName(values[0].value).isEmpty()) deskToast(context, "Укажите клиента")
        else save(JSONObject().apply { orderFields.forEachIndexed { i, (key, _) -> put(key, deskName(values[i].value)) } })
    }) {
        orderFields.forEachIndexed { i, (_, label) -> DeskField(label, values[i].value, { values[i].value = it }) }
    }
}

@Composable
private fun ItemForm(kind: Kind, close: () -> Unit, save: (JSONObject) -> Unit) {
    val context = LocalContext.current
    // Payments have no name or quantity input; this flag drives both the fields shown and the
    // checks.
    val payment = kind.id == "payment"
    var name by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("1") }
    var price by remember { mutableStateOf("") }
    DeskForm(kind.add, close, {
        // positive is asked only for payments. The tests show a zero payment refused and a price
        // typed with a comma accepted.
        val amount = deskNumber(price, positive = payment)
        val count = if (payment) BigDecimal.ONE else deskNumber(qty, positive = true)
        // The form is refused when the amount or count is missing or, for a work or part, when the
        // name is empty.
        if (amount == null || count == null || !payment && deskName(name).isEmpty()) {
            deskToast(context, if (payment) "Укажите сумму больше нуля" else "Проверьте наименование, количество и цену")
        } else {
            // qty and price are saved as plain strings so number() reads them back exactly; a
            // payment takes its kind's name as its name.
            save(
                JSONObject().put("id", deskId()).put("kind", kind.id).put("date", LocalDate.now().toString())
                    .put("name", if (payment) kind.name else deskName(name))
                    .put("qty", count.toPlainString()).put("price", amount.toPlainString()),
            )
        }
    }) {
        if (!payment) {
            DeskField("Наименование", name, { name = it })
            DeskField("Количество", qty, { qty = it }, decimal = true)
        }
        DeskField(if (payment) "Сумма" else "Цена", price, { price = it }, decimal = true)
    }
}

@Composable
private fun OrderScreen(book: DeskBook, order: JSONObject, export: (DeskOutput, Boolean) -> Unit, back: () -> Unit) {
    val context = LocalContext.current
    val id = order.getString("id")
    var form by remember { mutableStateOf<String?>(null) }
    // The order's own id asks to delete the order, a position's id to delete that position.
    var removing by remember { mutableStateOf<String?>(null) }
    // Edits go to the matching order inside the copy that change makes, not to the order
    // parameter, which belongs to the shown book.
    fun update(edit: (JSONObject) -> Unit) = book.change { copy -> edit(copy.orders().first { it.getString("id") == id }) }
    DeskLayout(order.getString("client"), "${order.getString("date")} · ${order.getString("car")}") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Row {
                TextButton(back, content = MainContent.backToOrders)
                TextButton({ form = "order" }, content = MainContent.edit)
            }
            // Drops the client line, which is already the screen title, and keeps phone, car and
            // reason.
            DeskNotice(orderLines(order).drop(1).take(3).joinToString("\n"))
            kinds.forEach { kind ->
                Text(kind.title, Modifier.padding(top = 10.dp), fontSize = 17.sp)
                order.items().filter { it.getString("kind") == kind.id }.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.line(), Modifier.weight(1f), fontSize = 14.sp)
                        TextButton({ removing = item.getString("id") }, content = MainContent.deleteItem)
                    }
                }
                DeskAction(kind.add) { form = kind.id }
            }
            DeskNotice(totals(order).joinToString("\n"))
            DeskAction("Заказ-наряд PDF") {
                // Any exception from deskPdf or the export call ends in a toast.
                runCatching {
                    val pdf = deskPdf("Заказ-наряд от ${order.getString("date")}", orderLines(order))
                    export(DeskOutput("zakaz-naryad-${order.getString("date")}.pdf", "application/pdf", pdf), true)
                }.onFailure { deskToast(context, "Не удалось собрать PDF") }
            }
            TextButton({ removing = id }, content = MainContent.deleteOrder)
        }
    }
    // form is null, "order" or a kind id. An order edit copies the form's fields key by key into
    // the stored order, so its id, date and items are kept.
    when (val kind = form) {
        null -> {}
        "order" -> OrderForm(order, { form = null }) { fields ->
            update { target -> fields.keys().forEach { target.put(it, fields.get(it)) } }
            form = null
        }
        else -> ItemForm(kinds.first { it.id == kind }, { form = null }) { item ->
            update { it.getJSONArray("items").put(item) }
            form = null
        }
    }
    val target = removing ?: return
    if (target == id) {
        AlertDialog(
            { removing = null },
            confirmButton = {
                TextButton({
                    // Removes the order at the index found by its id in the copy. back() clears
                    // the open id, though ServiceApp would also fall back to the list once the
                    // order is gone.
                    book.change { copy -> copy.getJSONArray("orders").remove(copy.orders().indexOfFirst { it.getString("id") == id }) }
                    back()
                }, content = MainContent.confirmDeleteOrder)
            },
            dismissButton = { TextButton({ removing = null }, content = MainContent.cancelDeleteOrder) },
            title = MainContent.deleteOrderTitle,
            text = MainContent.deleteOrderText,
        )
    } else {
        AlertDialog(
            { removing = null },
            confirmButton = {
                TextButton({
                    // Deletes the position whose id was stored in removing from this order's items
                    // in the copy.
                    update { it.getJSONArray("items").remove(it.items().indexOfFirst { item -> item.getString("id") == target }) }
                    removing = null
                }, content = MainContent.confirmDeleteItem)
            },
            dismissButton = { TextButton({ removing = null }, content = MainContent.cancelDeleteItem) },
            title = MainContent.deleteItemTitle,
        )
    }
}

@Composable
private fun Workshop(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    // Starts at the current month as ГГГГ-ММ text and survives recreation.
    var month by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    var copy by remember { mutableStateOf<JSONObject?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        copy = runCatching {
            // Reads the whole file. Anything unreadable, not JSON, or without an orders array
            // becomes null and is refused with a toast.
            JSONObject(context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
                .takeIf { it.optJSONArray("orders") != null }
        }.getOrNull()
        if (copy == null) deskToast(context, "Файл не похож на копию книги")
    }
    Text("Мастерская", Modifier.padding(top = 14.dp), fontSize = 18.sp)
    DeskField("Месяц (ГГГГ-ММ)", month, { month = it })
    DeskAction("CSV за месяц") {
        // YearMonth.parse rejects a month such as 13. The file name and the filter then use its
        // normalised text.
        val chosen = runCatching { YearMonth.parse(month.trim()) }.getOrNull()
        if (chosen == null) deskToast(context, "Месяц указывается как ГГГГ-ММ, например ${YearMonth.now()}")
        else export(DeskOutput("zakazy-$chosen.csv", "text/csv", deskCsv(monthRows(book.book, chosen.toString()))), true)
    }
    DeskAction("Восстановить из копии") { pick.launch(arrayOf("application/json")) }
    // The confirmation shows only while a checked copy waits; dismissing it drops the copy and
    // keeps the book.
    val restored = copy ?: return
    AlertDialog(
        { copy = null },
        confirmButton = {
            TextButton({
                // Replaces the book with the picked copy as it is, writing the file first.
                book.restore(restored)
                copy = null
            }, content = MainContent.confirmRestore)
        },
        dismissButton = { TextButton({ copy = null }, content = MainContent.cancelRestore) },
        title = MainContent.restoreTitle,
        text = { Text("В копии заказов: ${restored.getJSONArray("orders").length()}. Текущая книга будет заменена.") },
    )
}
