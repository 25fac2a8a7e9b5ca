/*
 * Keeps the whole book as one JSONObject in book.json and mirrors it into Compose state. A missing
 * file is filled from seed and written at once.
 */
package store.tastyplay.servicedesk

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

/** The book as JSON in the app's files; each change is written first, then shown. */
class DeskBook(context: Context, seed: () -> JSONObject) {
    private val file = File(context.filesDir, "book.json")
    var book by mutableStateOf(if (file.exists()) JSONObject(file.readText()) else seed().also { file.writeText(it.toString()) })
        private set

    /**
     * Edits a deep copy made through toString, so the shown object is never changed before the
     * write.
     */
    fun change(edit: (JSONObject) -> Unit) = restore(JSONObject(book.toString()).also(edit))

    fun restore(copy: JSONObject) {
        file.writeText(copy.toString())
        book = copy
    }

    fun backup(): ByteArray = file.readBytes()
}
