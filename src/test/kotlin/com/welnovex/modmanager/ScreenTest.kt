/*
 * Drives MainActivity through Compose's test API under Robolectric's native graphics. The login
 * button starts a forum login that shows the model's code. On the main screen the test sees the
 * cards and saves a screenshot, gets the builds refusal, and opens each dialog by setting the
 * model's fields by hand. Texts are found by substring with shows(), waiting up to 20 seconds
 * each.
 */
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
    /**
     * An empty rule: launch() starts the activity, and the rule only finds and drives its Compose
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theLoginScreenStartsAForumLogin() {
        ShopServer.start()
        val m = launch().second
        compose.onNodeWithText("Войти через форум").performClick()
        compose.shows("Код для сверки: " + m.loginCode)
        assertEquals("forum", m.loginKind)
    }

    @Test
    fun theMainScreenShowsCardsAndEachDialogItsStateAsksFor() {
        val shop = ShopServer.start()
        gameDir()
        // The session is saved before launch, so the activity starts signed in.
        Store(app).token = shop.token()
        val m = launch().second
        compose.waitUntil(20_000) { m.items.isNotEmpty() && m.update != null }
        m.update = null
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.shows("Прицел «Точка»")
        val shot = compose.onAllNodes(isRoot()).onFirst().captureToBitmap()
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Сборки").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The shipped account is not paid, so opening builds gives the refusal message.
        compose.shows("Свои сборки доступны")
        // Setting a model field is enough to bring up its dialog.
        m.conflictAsk = "Эти моды меняют одни и те же файлы"
        compose.shows("Моды меняют одни и те же файлы")
        compose.onNodeWithText("Установить всё равно").performClick()
        // Confirming the dialog clears conflictAsk.
        assertNull(m.conflictAsk)
        m.confirm = "build"
        compose.shows("Собрать APK игры")
        m.dismissConfirm()
        m.adbDialog = true
        compose.shows("Порт (из окна с кодом)")
        compose.onNodeWithText("Подключить").performClick()
        // Connecting with the fields left empty gives a prompt instead.
        compose.shows("Введите порт и код")
        m.adbDialog = false
        m.screen = Screen.BUILDS
        compose.shows("Создать сборку")
        m.screen = Screen.UPGRADE
        // Drains earlier started activities, so only the button's page is checked.
        opened()
        compose.onNodeWithText("Открыть страницу скачивания").performClick()
        assertEquals(listOf(Hosts.SHOP), opened())
    }
}
