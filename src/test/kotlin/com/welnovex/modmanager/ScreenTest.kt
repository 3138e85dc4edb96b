package com.welnovex.modmanager

import android.graphics.Bitmap
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import com.welnovex.modmanager.stub.ShopServer
import com.welnovex.modmanager.stub.captureToBitmap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** MainActivity's screens and dialogs, driven by clicks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(): AppModel {
        var model: AppModel? = null
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            model = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) as AppModel
        }
        return model!!
    }

    private fun shows(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theLoginScreenStartsAForumLogin() {
        ShopServer.start()
        val m = launch()
        compose.onNodeWithText("Войти через форум").performClick()
        shows("Код для сверки: " + m.loginCode)
        assertEquals("forum", m.loginKind)
    }

    @Test
    fun theMainScreenShowsCardsAndEachDialogItsStateAsksFor() {
        val shop = ShopServer.start()
        gameDir()
        Store(app).token = shop.token()
        val m = launch()
        compose.waitUntil(20_000) { m.items.isNotEmpty() && m.update != null }
        m.update = null
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        shows("Прицел «Точка»")
        val shot = compose.onAllNodes(isRoot()).onFirst().captureToBitmap()
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Сборки").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        shows("Свои сборки доступны")
        m.conflictAsk = "Эти моды меняют одни и те же файлы"
        shows("Моды меняют одни и те же файлы")
        compose.onNodeWithText("Установить всё равно").performClick()
        assertNull(m.conflictAsk)
        m.confirm = "build"
        shows("Собрать APK игры")
        m.dismissConfirm()
        m.adbDialog = true
        shows("Порт (из окна с кодом)")
        compose.onNodeWithText("Подключить").performClick()
        shows("Введите порт и код")
        m.adbDialog = false
        m.screen = Screen.BUILDS
        shows("Создать сборку")
        m.screen = Screen.UPGRADE
        opened()
        compose.onNodeWithText("Открыть страницу скачивания").performClick()
        assertEquals(listOf(Hosts.SHOP), opened())
    }
}
