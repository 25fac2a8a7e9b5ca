/*
 * Drives MainActivity under Robolectric through its Compose tree: adding, editing and deleting
 * orders and positions and checking toasts, started activities and written files. It also calls
 * orderLines, monthRows, deskPdf, deskCsv and ProUi directly. Clicks go through the OnClick
 * semantics action. PDF text is read through a shadowed PdfDocument that writes each drawn line
 * and a form feed per finished page.
 */
package store.tastyplay.servicedesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

@RunWith(RobolectricTestRunner::class)
class ServiceAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses a substring match because the screen joins several facts into one text.
     */
    private fun node(text: String) = rule.onNodeWithText(text, substring = true)
    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches exact text inside a dialog, since "Удалить" is both a position's button and the
     * confirm button.
     */
    private fun dialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Opens a form by its button, types into fields found by their labels, then saves; fields left
     * out keep their defaults.
     */
    private fun add(button: String, vararg fields: Pair<String, String>) {
        tap(button)
        fields.forEach { (label, value) -> rule.onNodeWithText(label).performTextReplacement(value) }
        dialog("Сохранить")
    }

    private fun addOrder() = add("Новый заказ", "Клиент" to "Иванов", "Автомобиль" to "Лада Веста")

    /**
     * The card's text starts with the date, so the client name is matched as a substring.
     */
    private fun openOrder() = addOrder().also { tap("Иванов", substring = true) }

    /** Answers the document picker that the app started last. */
    private fun pick(uri: Uri) = shadowOf(rule.activity).run {
        // The picker intent is the last one started for a result. The reply carries uri as its
        // data, and waitForIdle lets the result recompose.
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * One order with a work per given date, each with qty 1 at price 100, and ids taken from the
     * index.
     */
    private fun order(vararg dates: String) = JSONObject(
        """{"id":"1","date":"2026-12-01","client":"Петров","phone":"+7 900","car":"Kia Rio","note":"Стук","items":[]}""",
    ).apply { dates.forEachIndexed { i, date -> getJSONArray("items").put(JSONObject("""{"id":"$i","kind":"work","date":"$date","name":"Работа $i","qty":"1","price":"100"}""")) } }

    @Test fun startsOnTheOrdersScreen() {
        node("Заказов: 0 · к оплате 0,00 ₽").assertExists()
    }

    @Test fun newOrderIsListedAndAnEmptyClientRefused() {
        // No fields are typed, so the client is empty and the form stays open until cancelled.
        add("Новый заказ")
        assertEquals("Укажите клиента", toast())
        dialog("Отмена")
        addOrder()
        node("Заказов: 1").assertExists()
        node("Иванов").assertExists()
    }

    @Test fun bookIsReadBackAfterARestart() {
        addOrder()
        // Recreation builds a fresh DeskBook, which must read book.json back.
        rule.activityRule.scenario.recreate()
        node("Иванов").assertExists()
    }

    @Test fun jsonCopyWritesTheBook() {
        addOrder()
        tap("Сохранить копию книги JSON")
        val uri = Uri.parse("content://docs/book.json")
        val out = ByteArrayOutputStream()
        // Captures what the app writes to uri once the picker is answered with it.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        pick(uri)
        assertTrue(out.toString().contains("Иванов"))
    }

    @Test fun privacyLinkOpensTheBrowser() {
        tap("Условия и конфиденциальность")
        assertEquals("https://vendor.example/privacy", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun pdfExportOffersProAndBuyOpensThePaymentPage() {
        openOrder()
        // With no licence stored, PDF export brings up the PRO offer.
        tap("Заказ-наряд PDF")
        node(BuildConfig.PRO_VALUE_LONG).assertExists()
        dialog("Купить за ${BuildConfig.PRO_PRICE_RUB} ₽")
        val page = shadowOf(rule.activity).nextStartedActivity.data!!
        assertTrue(page.toString().startsWith(BuildConfig.COMMERCE_URL))
        assertEquals(BuildConfig.PRO_PRODUCT, page.getQueryParameter("product"))
        // The payment page must carry this install's id, the one a licence is signed over.
        assertEquals(ProUi.installId(rule.activity), page.getQueryParameter("install"))
        dialog("Не сейчас")
    }

    @Test fun licenceLinkIsRefusedAndProStaysLocked() {
        // This licence value does not verify, so accept refuses it and stores nothing.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("store.tastyplay.servicedesk://pro?licence=c2lnbmF0dXJl"))
        ActivityScenario.launch<MainActivity>(link.setClass(rule.activity, MainActivity::class.java)).onActivity {
            assertEquals("Лицензия не принята", toast())
            ProUi.guard(it, "PDF") { fail() }
            assertEquals("PDF", ProUi.offer)
            // offer lives on the ProUi object, so it is cleared here to keep it from showing in
            // other tests.
            ProUi.offer = null
        }
    }

    @Test fun orderOpensAndGoesBack() {
        openOrder()
        node("Автомобиль: Лада Веста").assertExists()
        tap("← Все заказы")
        node("Заказов: 1").assertExists()
    }

    @Test fun orderIsEdited() {
        openOrder()
        add("Изменить", "Клиент" to "Сидоров", "Телефон" to "+7 900 000-00-00")
        node("Телефон: +7 900 000-00-00").assertExists()
        node("Иванов").assertDoesNotExist()
    }

    @Test fun positionsAreAddedAndSummed() {
        openOrder()
        // 2 × 1500 = 3000 for the work. The part keeps qty 1, so 800,5 gives 800,50.
        add("Добавить работу", "Наименование" to "Замена масла", "Количество" to "2", "Цена" to "1500")
        add("Добавить запчасть", "Наименование" to "Фильтр", "Цена" to "800,5")
        // A zero payment is refused and the form stays open for the corrected amount.
        add("Добавить платёж", "Сумма" to "0")
        assertEquals("Укажите сумму больше нуля", toast())
        rule.onNodeWithText("Сумма").performTextReplacement("1000")
        dialog("Сохранить")
        node("Замена масла: 2 × 1500,00 ₽ = 3000,00 ₽").assertExists()
        // Total 3000 + 800,50 = 3800,50; minus 1000 paid leaves 2800,50.
        node("Работы: 3000,00 ₽\nЗапчасти: 800,50 ₽\nИтого: 3800,50 ₽\nОплачено: 1000,00 ₽\nК оплате: 2800,50 ₽").assertExists()
    }

    @Test fun positionIsDeletedAfterConfirmation() {
        openOrder()
        add("Добавить работу", "Наименование" to "Диагностика", "Цена" to "500")
        tap("Удалить")
        node("Удалить позицию?").assertExists()
        dialog("Удалить")
        node("Диагностика").assertDoesNotExist()
    }

    @Test fun orderIsDeletedAfterConfirmation() {
        openOrder()
        tap("Удалить заказ")
        dialog("Удалить")
        node("Заказов: 0").assertExists()
    }

    @Test fun orderPdfHoldsItsLinesAndBreaksIntoPages() {
        // Sixty works at 100 each give an Итого of 6000,00 and enough lines to need more than one
        // page.
        val text = String(deskPdf("Заказ-наряд", orderLines(order(*Array(60) { "2026-12-01" }))))
        assertTrue(text.contains("Клиент: Петров\nТелефон: +7 900\nАвтомобиль: Kia Rio\nПричина обращения: Стук"))
        // The kind's name prefixes each position, which is why the word is doubled.
        assertTrue(text.contains("Работа Работа 59: 1 × 100,00 ₽ = 100,00 ₽"))
        assertTrue(text.contains("Итого: 6000,00 ₽\nОплачено: 0,00 ₽\nК оплате: 6000,00 ₽"))
        // A form feed ends each finished page, so more than one means at least two pages.
        assertTrue(text.count { it == '\u000c' } > 1)
    }

    @Test fun monthCsvHoldsOnlyThatMonth() {
        val book = JSONObject().put("orders", JSONArray().put(order("2026-12-05", "2026-11-30")))
        val csv = String(deskCsv(monthRows(book, "2026-12")))
        // Fields are quoted and separated by semicolons, and the item from the month before must
        // be absent.
        assertTrue(csv.contains("\"2026-12-05\";\"Петров\";\"Kia Rio\";\"Работа\";\"Работа 0\";\"1\";\"100\";\"100\""))
        assertFalse(csv.contains("2026-11-30"))
    }

    @Test fun csvOffersProAndAMalformedMonthIsRefused() {
        // Month 13 fails YearMonth.parse and is refused by a toast.
        rule.onNodeWithText("Месяц (ГГГГ-ММ)").performTextReplacement("2026-13")
        tap("CSV за месяц")
        assertTrue(toast().startsWith("Месяц указывается как ГГГГ-ММ"))
        rule.onNodeWithText("Месяц (ГГГГ-ММ)").performTextReplacement("2026-12")
        tap("CSV за месяц")
        // A valid month reaches the export, which offers PRO under the label «Сохранение
        // документа».
        node("«Сохранение документа» входит в").assertExists()
        dialog("Не сейчас")
    }

    @Test fun restoreReplacesTheBookAfterConfirmationAndRefusesAWrongFile() {
        addOrder()
        // The first file has no orders array and is refused; the second holds one order and opens
        // the confirmation.
        listOf("""{"items":[]}""", JSONObject().put("orders", JSONArray().put(order())).toString()).forEachIndexed { i, file ->
            val uri = Uri.parse("content://docs/$i.json")
            shadowOf(rule.activity.contentResolver).registerInputStream(uri, file.byteInputStream())
            tap("Восстановить из копии")
            pick(uri)
        }
        assertEquals("Файл не похож на копию книги", toast())
        // The old book stays until the restore is confirmed.
        node("Иванов").assertExists()
        node("В копии заказов: 1").assertExists()
        dialog("Восстановить")
        node("Петров").assertExists()
        node("Иванов").assertDoesNotExist()
    }
}
