package com.fenvinia.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fenvinia.android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, on a machine without an Android device: Robolectric hosts MainActivity, the API stand-in
 * listens on loopback where the app's base-address setting points, the device stand-ins (keystore,
 * VPN layer) are in place, and a picture of the first screen goes to target/start.png.
 * Run with README's start command (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val api = GopApiStub().start()
        FakeAndroidKeyStore.install()
        try {
            rule.mainClock.autoAdvance = false
            rule.mainClock.advanceTimeBy(1_000)
            picture(rule.activity, File("target/start.png"))
            println("START: MainActivity is up against the API stand-in; first screen in target/start.png")
        } finally {
            FakeAndroidKeyStore.uninstall()
            api.stop()
        }
    }

    companion object {
        fun picture(activity: android.app.Activity, file: File) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
