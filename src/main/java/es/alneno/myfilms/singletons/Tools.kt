/*
 * Holds extension helpers. One gives a string's whole length a leading margin span. The others put
 * any object into a Bundle or Intent by wrapping it in a Binder subclass stored with putBinder.
 * The Intent pair nests a Bundle under the same name, so each reader works only with values from
 * its matching writer.
 */
package es.alneno.myfilms.singletons

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.text.SpannableString
import android.text.style.LeadingMarginSpan

object Tools {
    private class BinderWrapperForObject<T>(val load: T): Binder()

    fun String.createIndentedText(marginFirstLine: Int, marginNextLines: Int): SpannableString =
        SpannableString(this).apply {
            setSpan(
                LeadingMarginSpan.Standard(
                    marginFirstLine,
                    marginNextLines
                ),
                0,
                length,
                0
            )
        }

    fun <T> Bundle.putObject(name: String, obj: T) {
        val binder = BinderWrapperForObject(obj)
        putBinder(name, binder)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Bundle.getObject(name: String): T? {
        if (!containsKey(name)) return null
        val binder = getBinder(name)
        // Any other binder, or none, under the key yields null rather than an exception.
        return if (binder != null && binder is BinderWrapperForObject<*>)
            // The cast is unchecked because of erasure, so a wrong T is not caught here but where
            // the value is used.
            binder.load as? T
        else null
    }

    fun <T> Intent.putObject(name: String, obj: T) {
        // Bundle's own hidden putObject would win over the extension, so the binder is put directly.
        val bundle = Bundle().apply { putBinder(name, BinderWrapperForObject(obj)) }
        putExtra(name, bundle)
    }

    fun <T> Intent.getObject(name: String): T? = getBundleExtra(name)?.getObject(name)
}
