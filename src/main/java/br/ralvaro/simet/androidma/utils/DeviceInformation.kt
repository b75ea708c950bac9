/*
 * Builds readable device and OS labels from android.os.Build fields.
 */
package br.ralvaro.simet.androidma.utils

import android.os.Build

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The check is case-sensitive, so maker "acme" with model "acme X1" gives "Acme X1", and with
    // model "X1" it gives "Acme X1".
    return if (model.startsWith(manufacturer)) {
        model.capitalize()
    } else {
        manufacturer.capitalize() + " " + model
    }
}

fun getAndroidVersion(): String =
    "Android ${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}"
