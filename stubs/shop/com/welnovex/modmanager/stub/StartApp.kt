// The start command (README): MainActivity under Robolectric against the stand-in shop, with a
// screenshot of the screen it shows saved to the path it prints.
package com.welnovex.modmanager.stub

import android.graphics.Bitmap
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import com.welnovex.modmanager.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ShopServer.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            Thread.sleep(1500)   // the update check and access probe, off the main thread
            compose.waitForIdle()
            val out = File(System.getProperty("modmanager.screenshot", "target/start-screen.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { compose.onAllNodes(isRoot()).onFirst().captureToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("ModManager started; screenshot: $out")
        }
    }
}
