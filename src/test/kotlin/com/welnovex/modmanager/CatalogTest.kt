/*
 * Tests the catalog: the list the shop server sends for a game, word search and switching games.
 * It also tests Catalog's rules for status filters, ordering, category names and the actions
 * offered for a mod, plus the details view. The rule tests build JSONObject items by hand and
 * describe installed or disabled mods with ModInfo values that differ only in version id.
 */
package com.welnovex.modmanager

import com.welnovex.modmanager.stub.ShopServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browsing the catalog and a mod's details (J4, J5), and the catalog's rules. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Only the version id matters here. It is compared with the item's version_id, so 1 against
     * 1030 means an update exists.
     */
    private fun info(versionId: Long) = ModInfo("", "", versionId, "", "", emptyList())
    private fun ids(list: List<JSONObject>) = list.map { it.optLong("id") }

    @Test
    fun listsTheGamesCatalogAndSearchesByWords() {
        val m = model(ShopServer.start())
        assertEquals(listOf(101L, 102, 103, 109, 104, 105, 106, 107, 108), ids(m.items))   // no WoT Blitz-only mod
        m.query = "командира озвучка"
        assertEquals(listOf(103L), ids(m.listItems()))
        m.selectGame("wotb")
        until { m.items.any { it.optLong("id") == 201L } }
    }

    @Test
    fun filtersOrdersAndGroups() {
        // Version ids are ten times the id, and the updated text grows with the id, so fresh
        // sorting gives the ids in reverse.
        val items = listOf(101L, 102, 103, 104).map { JSONObject().put("id", it).put("version_id", it * 10)
            .put("title", "мод $it").put("updated", "2026-0${it - 100}") }
        val mods = mapOf("102" to info(1020), "103" to info(1))   // 103 has an update
        val off = mapOf("104" to info(1040))
        assertEquals(listOf(103L), ids(Catalog.byStatus(items, "updates", mods, off)))
        assertEquals(listOf(101L), ids(Catalog.byStatus(items, "new", mods, off)))
        assertEquals(listOf(104L), ids(Catalog.byStatus(items, "disabled", mods, off)))
        // The mod with an update comes first, then the up-to-date one, then the disabled one, then
        // the rest.
        assertEquals(listOf(103L, 102, 104, 101), ids(Catalog.installedFirst(items, mods, off)))
        assertEquals(listOf(104L, 103, 102, 101), ids(Catalog.sortItems(items, "fresh")))
        val cats = Catalog.categories(listOf(
            JSONObject().put("category_id", 20).put("category", "Звуки").put("category_lft", 4),
            JSONObject().put("category_id", 21).put("category", "Озвучка Звуки").put("category_lft", 5).put("category_depth", 1)))
        assertEquals(listOf("Звуки", "Озвучка"), cats.map { it.name })
    }

    @Test
    fun actionsFollowAccessAndState() {
        fun kinds(mod: JSONObject, installed: ModInfo? = null, off: ModInfo? = null) =
            Catalog.actionsFor(mod, "tb", installed, off).map { it.kind + ":" + it.label }
        val direct = JSONObject().put("id", 1).put("access", "direct").put("version_id", 5).put("games", org.json.JSONArray(listOf("tb")))
        assertEquals(listOf("install:Установить"), kinds(direct))
        // An installed version 4 below the catalog's 5 adds Update to disabling and rolling back.
        assertEquals(listOf("install:Обновить", "disable:Отключить", "uninstall:Откатить"), kinds(direct, info(4)))
        assertEquals(listOf("disable:Отключить", "uninstall:Откатить"), kinds(direct, info(5)))
        // A disabled copy offers only enabling it or deleting the copy.
        assertEquals(listOf("enable:Включить", "delete_disabled:Удалить копию"), kinds(direct, off = info(5)))
        // For a game the mod is not listed for, the action stays but is disabled.
        assertFalse(Catalog.actionsFor(direct, "wotb").single().enabled)
        // The other access kinds give one action each, chosen by access and, for locked mods, by
        // need.
        assertEquals(listOf("open_forum:Скачать и установить"), kinds(JSONObject().put("access", "forum")))
        assertEquals(listOf("upgrade:Повысить роль"), kinds(JSONObject().put("access", "locked").put("need", "vip")))
        assertEquals(listOf("buy:Купить на форуме"), kinds(JSONObject().put("access", "locked").put("need", "buy")))
        assertEquals(listOf("login_forum:Войти на форум"), kinds(JSONObject().put("access", "login")))
        // An own local mod that can be installed can also be removed from the list.
        val own = JSONObject().put("access", "own").put("local", true).put("can_install", true)
        assertEquals(listOf("install:Установить", "forget_own:Убрать из списка"), kinds(own))
    }

    @Test
    fun showsDetailsWithTheForumImage() {
        val m = model(ShopServer.start())
        m.openDetails(entry(m, 101))
        // Waits for the first image to be loaded, not just listed.
        until { m.details?.images?.firstOrNull() != null }
        val d = m.details!!
        assertEquals(1, d.images.size)   // the icon and the off-forum link are left out
        assertEquals("Точный прицел без лишнего", d.tagLine)
        assertEquals("Прицел с точкой.\n\nДва архива: обычный и в приближении.", d.description)
        assertEquals(listOf("https://www.youtube.com/watch?v=StandIn101x"), d.videos)
        assertTrue(d.images[0]!!.width > 0)
    }
}
