/*
 * Robolectric tests of the app's start and of login and logout through the browser. They also
 * cover the forced-upgrade screen, self-update and role links, all against a ShopServer started
 * inside the test. model(...) gets the server when the user should start logged in and null when
 * there is no token.
 */
package com.welnovex.modmanager

import com.welnovex.modmanager.stub.ShopServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, login, logout, the outdated version, the self-update and the role links (J1–J3, J14–J16). */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsOnLoginWithoutTokenAndOnMainWithOne() {
        val shop = ShopServer.start()
        val out = model(null)
        assertEquals(Screen.LOGIN, out.screen)
        until { out.update != null }
        // Even without a login the app checks for an update, and the server offers 0.3.0.
        assertEquals("0.3.0", out.update!!.version)
        val inside = model(shop)
        assertEquals(Screen.MAIN, inside.screen)
        assertEquals("tb", inside.game)
    }

    @Test
    fun logsInThroughTheForumAndOut() {
        val shop = ShopServer.start()
        val m = model(null)
        opened()
        m.startLogin("forum")
        var page = emptyList<String>()
        until { page = opened(); page.isNotEmpty() }
        assertTrue(page.last().startsWith(Hosts.FORUM + Hosts.BRIDGE))
        // The test fetches the bridge page as the browser would. The model then reaches the main
        // screen with a token the server accepts.
        assertEquals(200, (URL(page.last()).openConnection() as HttpURLConnection).responseCode)   // the browser
        until { m.screen == Screen.MAIN && m.items.isNotEmpty() }
        val token = m.store.token
        assertTrue(shop.valid(token))
        m.logout()
        assertEquals(Screen.LOGIN, m.screen)
        assertEquals("", m.store.token)
        // The server session ends asynchronously after logout.
        until { !shop.valid(token) }
    }

    @Test
    fun aCancelledLoginEndsCleanly() {
        ShopServer.start()
        val m = model(null)
        opened()
        m.startLogin("shop")
        var page = emptyList<String>()
        until { page = opened(); page.isNotEmpty() }
        // The page is still fetched after the cancel. Three seconds later the model must not be
        // logged in.
        m.cancelLogin()
        (URL(page.last()).openConnection() as HttpURLConnection).responseCode
        settle(3000)
        assertEquals("", m.loginKind)
        assertEquals(Screen.LOGIN, m.screen)
        assertEquals("", m.store.token)
    }

    @Test
    fun anOutdatedVersionGetsTheUpgradeScreen() {
        // A server whose lowest accepted version is 9.0 sends the app to the upgrade screen, with
        // that version in the text.
        val shop = shopWith { it.put("min_version", "9.0") }
        Store(app).token = shop.token()
        val m = AppModel(app)
        m.start()
        until { m.screen == Screen.UPGRADE }
        assertTrue(m.upgradeText.contains("9.0"))
    }

    @Test
    fun updatesItselfWithThePermissionOnly() {
        ShopServer.start()
        val m = model(null)
        until { m.update != null }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)   // Robolectric keeps it across tests
        m.applyUpdate()
        assertTrue(m.updateStage.startsWith("Разрешите"))
        assertEquals(listOf("package:" + app.packageName), opened())   // the install-apps setting
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        m.applyUpdate()
        until { m.updateStage.startsWith("Проверено") }
        // the worker ends after the installer session is committed; a failure would replace the stage
        val updating = AppModel::class.java.getDeclaredField("updating").apply { isAccessible = true }
        until { updating.get(m) == false }
        assertTrue(m.updateStage.startsWith("Проверено"))
        // Progress ends at exactly 1 once the download is complete.
        assertEquals(1f, m.updateProgress)
    }

    @Test
    fun aReleaseWithABadSignatureIsNotOffered() {
        val shop = shopWith { }
        // The server starts from a copy of its keys.properties with the update line replaced.
        // After that, check must throw UpdateException and the model offers nothing.
        ShopServer.DATA.resolve("keys.properties").readText().replace(Regex("update=.*"), "update=" + "A".repeat(43) + "=")
            .let { shop.dir.resolve("keys.properties").writeText(it) }
        ShopServer.start(shop.dir)
        // AssertionError is not an UpdateException, so reaching it fails the test.
        try { Updater.check(Hosts.API, "0.2.4"); throw AssertionError("offered") } catch (_: UpdateException) { }
        val m = model(null)
        settle()
        assertNull(m.update)
    }

    @Test
    fun roleLinksOpenTheirPages() {
        val m = model(ShopServer.start())
        opened()
        // Entries 107 and 108 have one action each. Acting on them opens the upgrades page and
        // then the forum root.
        m.act(entry(m, 107), Catalog.actionsFor(entry(m, 107), "tb").single())
        m.act(entry(m, 108), Catalog.actionsFor(entry(m, 108), "tb").single())
        assertEquals(listOf(Hosts.upgradesUrl(), Hosts.FORUM + "/"), opened())
        assertFalse(m.loginKind == "forum")
        // A login_forum action starts the forum login instead of opening a page.
        m.act(entry(m, 101), Catalog.Action("login_forum", ""))
        assertEquals("forum", m.loginKind)
    }
}
