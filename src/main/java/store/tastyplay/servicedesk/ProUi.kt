/*
 * Gates PRO features on an RSA signature that must verify against the build's public key for the
 * text product:install id. accept stores a licence from a deep link only after it verifies. guard
 * verifies the stored licence again on every call and otherwise sets offer, and ProShell shows the
 * offer dialog over the app while offer is non-null. buy opens the commerce page with the same
 * product and install id.
 */
package store.tastyplay.servicedesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** PRO access: a licence is a signature of "product:install id" under LICENCE_PUBLIC_KEY. */
object ProUi {
    /** The label of the PRO action that ProShell offers, or null. */
    var offer by mutableStateOf<String?>(null)

    private fun prefs(context: Context) = context.getSharedPreferences("pro", Context.MODE_PRIVATE)

    /**
     * Created once and kept in prefs. It is part of the signed text, so a licence matches only
     * this install.
     */
    fun installId(context: Context): String = prefs(context).let { prefs ->
        prefs.getString("install", null) ?: deskId().also { prefs.edit().putString("install", it).apply() }
    }

    /**
     * A null licence gives false without checking, and any decode, key or signature exception also
     * gives false.
     */
    private fun verified(context: Context, licence: String?): Boolean = licence != null && runCatching {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.LICENCE_PUBLIC_KEY, Base64.DEFAULT)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update("${BuildConfig.PRO_PRODUCT}:${installId(context)}".toByteArray())
            // The licence is URL-safe Base64, as it travels in a link query.
            verify(Base64.decode(licence, Base64.URL_SAFE))
        }
    }.getOrDefault(false)

    fun guard(activity: ComponentActivity, label: String, action: () -> Unit) {
        if (verified(activity, prefs(activity).getString("licence", null))) action() else offer = label
    }

    /** Takes a licence link (store.tastyplay.servicedesk://pro?licence=…) and keeps it only when it verifies. */
    fun accept(activity: Activity, link: Uri?) {
        // Any other link, or none, is ignored without a toast.
        if (link?.scheme != "store.tastyplay.servicedesk" || link.host != "pro") return
        val licence = link.getQueryParameter("licence")
        val valid = verified(activity, licence)
        // A refused licence leaves any stored one in place.
        if (valid) prefs(activity).edit().putString("licence", licence).apply()
        deskToast(activity, if (valid) "PRO подключён" else "Лицензия не принята")
    }

    fun buy(context: Context) {
        val page = Uri.parse(BuildConfig.COMMERCE_URL).buildUpon()
            .appendQueryParameter("product", BuildConfig.PRO_PRODUCT)
            .appendQueryParameter("install", installId(context)).build()
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, page)) }
            .onFailure { deskToast(context, "Не удалось открыть браузер") }
    }
}

@Composable
fun ProShell(content: @Composable () -> Unit) {
    // The dialog is drawn after the content, over it, and only while offer is set; without
    // COMMERCE_READY it has no buy button.
    content()
    val label = ProUi.offer ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { ProUi.offer = null },
        confirmButton = {
            if (BuildConfig.COMMERCE_READY) TextButton(onClick = { ProUi.buy(context) }) { Text("Купить за ${BuildConfig.PRO_PRICE_RUB} ₽") }
        },
        dismissButton = { TextButton(onClick = { ProUi.offer = null }) { Text("Не сейчас") } },
        title = { Text(BuildConfig.PRO_NAME) },
        text = { Text("«$label» входит в ${BuildConfig.PRO_NAME}: ${BuildConfig.PRO_VALUE_LONG}. Цена: ${BuildConfig.PRO_PRICE_RUB} ₽.") },
    )
}
