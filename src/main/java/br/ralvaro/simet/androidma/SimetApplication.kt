/*
 * Sets up process-wide state at startup. It stores the application in a static holder, starts Koin
 * with the Android context and applicationModule, and turns on WebView content debugging only in
 * debuggable builds.
 */
package br.ralvaro.simet.androidma

import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.WebView
import androidx.multidex.MultiDexApplication
import br.ralvaro.simet.androidma.di.applicationModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class SimetApplication : MultiDexApplication() {

    companion object {
        /**
         * Assigned in onCreate, so reading it before the application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: SimetApplication
    }

    override fun onCreate() {
        Log.e("SIMETApp","Startup!")
        super.onCreate()
        Log.e("SIMETApp","After super!")
        instance = this
        Log.e("SIMETApp","After instance!")
        startKoin {
            androidLogger()
            androidContext(this@SimetApplication)

            modules(applicationModule)
        }
        Log.e("SIMETApp","After koin!")
        // A nonzero result of masking the manifest flags means the build is debuggable.
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        Log.e("SIMETApp","After setWebContent!")
    }
}
