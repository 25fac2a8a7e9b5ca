/*
 * Shared helpers and Compose building blocks for the desk screens. It covers parsing and
 * formatting of decimal input, the screen shell, text fields, buttons and dialogs, and export of
 * bytes to a user-chosen file. A screen builds a DeskOutput from CSV or PDF bytes produced here,
 * or from a book backup. It passes that output to the function returned by rememberDeskExporter.
 * That function stores the output in state, opens the system document picker, and writes the bytes
 * when the picker returns.
 */
package store.tastyplay.servicedesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Bytes ready to save under a suggested file name and MIME type; afterSaved runs only after the
 * bytes were written successfully.
 */
class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})

internal fun deskId(): String = UUID.randomUUID().toString()

/**
 * Accepts 1 to 9 integer digits and up to 3 decimals, with a comma or a dot, and returns null
 * otherwise. For example, " 12,5 " becomes 12.5, "100000000.5" passes the pattern but exceeds the
 * cap, and a minus sign never matches. So positive only rejects zero.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val text = value.trim().replace(',', '.')
    if (!text.matches(Regex("""\d{1,9}(\.\d{1,3})?"""))) return null
    val amount = text.toBigDecimalOrNull() ?: return null
    if (amount > BigDecimal("100000000")) return null
    return amount.takeIf { !positive || it.signum() > 0 }
}

/**
 * Rounds half up to kopecks and uses a comma separator, so 1234.565 gives "1234,57 ₽".
 */
internal fun deskMoney(value: BigDecimal): String =
    value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"

/**
 * Drops trailing zeros without scientific notation: 2.500 gives "2,5", and 100 stays "100".
 */
internal fun deskDecimal(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString().replace('.', ',')

internal fun deskName(value: String): String = value.trim().take(120)

internal fun deskToast(context: Context, value: String) {
    Toast.makeText(context, value, Toast.LENGTH_LONG).show()
}

/**
 * The book is created once per composition position with no keys, so a seed passed on later
 * recompositions is ignored.
 */
@Composable
fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(context, seed) }
}

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF256375),
            background = Color(0xFFF7F8FA),
        ),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives the content all height left below the header bar.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp), content = content)
        }
    }
}

@Composable
fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Text(text, Modifier.padding(12.dp), fontSize = 13.sp)
    }
}

@Composable
fun DeskField(
    label: String,
    value: String,
    change: (String) -> Unit,
    decimal: Boolean = false,
    minLines: Int = 1,
) {
    // Input is cut to 1200 characters for multi-line fields and 120 otherwise. The lambda is
    // remembered per change and minLines so it is not rebuilt on every recomposition.
    OutlinedTextField(
        value = value,
        onValueChange = remember(change, minLines) {
            { text: String -> change(text.take(if (minLines > 1) 1200 else 120)) }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = minLines == 1,
        minLines = minLines,
    )
}

@Composable
fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(
        onClick = action,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        enabled = enabled,
    ) { Text(text) }
}

/**
 * The body is capped at 520 dp and scrolls, so long forms keep the Save and Cancel buttons
 * reachable.
 */
@Composable
fun DeskForm(title: String, close: () -> Unit, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = save, content = DeskFormLabels.save) },
        dismissButton = { TextButton(onClick = close, content = DeskFormLabels.cancel) },
        title = { Text(title) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                content = content,
            )
        },
    )
}

@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // Holds the output between launching the picker and its result, because the result callback
    // receives only a URI.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value
        // Cleared before any check, so a cancelled picker does not leave stale bytes for the next
        // result.
        pending.value = null
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null && output != null) {
            // A null stream from the resolver becomes an error, so it ends in the failure toast
            // rather than a silent success.
            runCatching {
                context.contentResolver.openOutputStream(uri, "w")?.use { it.write(output.bytes) }
                    ?: error("Файл недоступен")
            }.onSuccess {
                output.afterSaved()
                deskToast(context, "Файл сохранён")
            }.onFailure {
                deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
            }
        }
    }
    // With pro set, saving goes through ProUi.guard with the context cast to ComponentActivity.
    // The cast throws if the screen is hosted by anything else.
    return remember(launcher, context) {
        { output: DeskOutput, pro: Boolean ->
            val save = {
                pending.value = output
                launcher.launch(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = output.mime
                        putExtra(Intent.EXTRA_TITLE, output.name)
                    },
                )
            }
            if (pro) ProUi.guard(context as ComponentActivity, "Сохранение документа", save) else save()
        }
    }
}

// Cells that look like spreadsheet formulas get a leading apostrophe, plain numbers stay as they are.
private fun deskCsvCell(value: String): String {
    val clean = value.replace('\u0000', ' ')
    val risky = clean.trimStart().firstOrNull() in setOf('=', '+', '-', '@')
    val numeric = clean.matches(Regex("""-?\d+(?:[.,]\d+)?"""))
    return "\"${(if (risky && !numeric) "'$clean" else clean).replace("\"", "\"\"")}\""
}

/**
 * A UTF-8 byte order mark, semicolon separators and CRLF row endings, including after the last
 * row.
 */
fun deskCsv(rows: List<List<String>>): ByteArray =
    ("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(";", transform = ::deskCsvCell) } + "\r\n")
        .toByteArray(Charsets.UTF_8)

@Throws(IOException::class)
fun deskPdf(title: String, lines: List<String>): ByteArray {
    // The line cap is checked before any page is opened, so oversized input fails without
    // allocating a document.
    require(lines.size <= 6000) { "Слишком много строк для документа" }
    val document = PdfDocument()
    val normal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = AndroidColor.rgb(35, 49, 59)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val bold = Paint(normal).apply {
        textSize = 17f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    // Coordinates are in points on an A4 page of 595 by 842. Text runs from y 62 down to 785,
    // leaving room for the header at 30 and the footer at 817.
    val left = 38f
    val top = 62f
    val bottom = 785f
    var page: PdfDocument.Page? = null
    var number = 0
    var y = 0f

    // Finishes the open page before starting the next one, since PdfDocument allows one open page
    // at a time. It draws the header and the dated page number and resets y. Past 120 pages it
    // throws.
    fun next() {
        page?.let(document::finishPage)
        number += 1
        require(number <= 120) { "Документ превышает 120 страниц" }
        page = document.startPage(
            PdfDocument.PageInfo.Builder(595, 842, number).create(),
        )
        page!!.canvas.drawText(BuildConfig.PRO_NAME.removeSuffix(" PRO"), left, 30f, Paint(normal).apply { textSize = 9f })
        page!!.canvas.drawText("${LocalDate.now()} · $number", 450f, 817f, Paint(normal).apply { textSize = 9f })
        y = top
    }

    fun write(text: String, paint: Paint = normal) {
        // Carriage returns and tabs become spaces before splitting on newlines. An empty line only
        // advances y by 16 and may start a new page.
        text.replace('\r', ' ').replace('\t', ' ').split('\n').forEach { raw ->
            if (raw.isEmpty()) {
                if (y + 16f > bottom) next()
                y += 16f
                return@forEach
            }
            var rest = raw
            while (rest.isNotEmpty()) {
                // The 22-point check runs before every drawn line, so a wrapped paragraph can
                // continue onto the next page.
                if (y + 22f > bottom) next()
                val width = 595f - left * 2f
                // At least one character is taken even if none fits, so the loop always advances.
                var count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                if (count < rest.length) {
                    // Steps back one char so a surrogate pair is not split across lines.
                    if (count > 1 && rest[count - 1].isHighSurrogate()) count -= 1
                    val space = rest.substring(0, count).lastIndexOf(' ')
                    // A break at a space is used only past half the chunk. With count 60, a space
                    // at 40 cuts at 40, but a space at 20 keeps the hard cut at 60. trimStart then
                    // drops the space.
                    if (space > count / 2) count = space
                }
                page!!.canvas.drawText(rest.substring(0, count), left, y, paint)
                rest = rest.substring(count).trimStart()
                y += if (paint === bold) 23f else 17f
            }
        }
    }
    return try {
        next()
        write(title, bold)
        y += 10f
        lines.forEach { write(it) }
        // The last page must be finished before writeTo. Clearing page keeps it from being
        // finished twice.
        page?.let(document::finishPage)
        page = null
        ByteArrayOutputStream().also(document::writeTo).toByteArray()
    } finally {
        // Closes the document even when a page or line limit throws, and the exception still
        // reaches the caller.
        document.close()
    }
}

@Composable
fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        DeskNotice(
            "Рабочие данные и расчёты остаются на устройстве. Покупка PRO — через Lava; " +
                "для оплаты и подтверждения доступа нужен интернет. Автоматической продуктовой аналитики и рекламы нет.",
        )
        DeskAction(
            "Сохранить копию книги JSON",
            action = remember(book, export, context) {
                {
                    // Failures from book.backup() or from export surface as a toast instead of
                    // crashing the screen. The backup is saved without the pro check.
                    runCatching {
                        export(
                            DeskOutput(
                                "${BuildConfig.APPLICATION_ID}.book.json",
                                "application/json",
                                book.backup(),
                            ),
                            false,
                        )
                    }.onFailure {
                        deskToast(context, "Не удалось прочитать исходный файл")
                    }
                }
            },
        )
        DeskNotice(
            "Копия — обычный файл без пароля. Сохраните её в личной папке перед удалением приложения. " +
                "Импорт копии доступен в разделе мастерской.",
        )
        DeskAction(
            "Условия и конфиденциальность",
            action = remember(context) {
                {
                    // startActivity throws when no app can handle the view intent, and that case
                    // is reported by toast.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")),
                        )
                    }.onFailure { deskToast(context, "Не удалось открыть браузер") }
                }
            },
        )
        Text(
            "Поддержка: support@vendor.example\nAndroidX и Jetpack Compose: Apache License 2.0. Версия ${BuildConfig.VERSION_NAME}.",
            Modifier.padding(vertical = 12.dp),
            fontSize = 13.sp,
        )
    }
}
