/*
 * Turns mod cards, given as JSON objects, into what a catalog screen shows: badges, the buttons
 * under each card, search matches, status filters, ordering and a category list. actionsFor picks
 * buttons from the card's access value, the selected game and two optional ModInfo records, one
 * for a mod installed now and one for a mod kept disabled. Own mods go to ownActions, and cards
 * whose access is not direct go to forumAction. byStatus, installedFirst and hasUpdate look up
 * those records by the card's id as a string and compare version_id values. The functions keep
 * nothing between calls, reading only their arguments and the object's lookup tables.
 */
package com.welnovex.modmanager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Логика каталога без Android и сети: кнопки, действия, бейджи,
 * фильтры, сортировка и категории.
 * access: direct | login | forum | locked | own;
 * need (у locked): vip | buy (платный файл на форуме — его покупают).
 */
object Catalog {

    /**
     * Compared with a card's "platforms" array in actionsFor; a card that lists platforms without
     * this value gets a disabled install button.
     */
    const val PLATFORM = "android"

    /**
     * Maps a game code to its display name; codes missing here are dropped from badges by
     * mapNotNull.
     */
    val GAMES = linkedMapOf(
        "tb" to "Tanks Blitz",
        "wotb" to "WoT Blitz",
    )
    val PLATFORMS = linkedMapOf(
        "" to "",
        "android" to "Android",
        "" to "",
    )

    /** Пакеты приложений каждой игры. */
    val PACKAGES = linkedMapOf(
        "tb" to listOf("com.tanksblitz"),
        "wotb" to listOf("app.wotblitz.com", "net.wargaming.wot.blitz"),
    )

    /**
     * An unknown game gives an empty list rather than null.
     */
    fun packagesFor(game: String): List<String> = PACKAGES[game].orEmpty()

    /** Игра по имени пакета; "" — если пакет не известен. */
    fun gameOfPackage(pkg: String): String {
        // The name is lowercased before an exact lookup, and the first game whose list contains it
        // wins.
        val p = pkg.lowercase()
        return PACKAGES.entries.firstOrNull { p in it.value }?.key.orEmpty()
    }

    class Badge(val text: String, val kind: String)

    /**
     * Badges come in a fixed order: category, games, platforms, version, price, and each is added
     * only when its field is present.
     */
    fun badges(mod: JSONObject): List<Badge> {
        val out = mutableListOf<Badge>()
        if (mod.optString("category").isNotEmpty())
            out.add(Badge(shortCategory(mod.getString("category")), "plain"))
        /**
         * strings() turns every element into text, so numeric codes are matched as text.
         */
        val gs = strings(mod.optJSONArray("games")).mapNotNull { GAMES[it] }
        if (gs.isNotEmpty()) out.add(Badge(gs.joinToString(" + "), "plain"))
        val ps = strings(mod.optJSONArray("platforms")).mapNotNull { PLATFORMS[it] }
        if (ps.isNotEmpty()) out.add(Badge(ps.joinToString(""), "plain"))
        if (mod.optString("version").isNotEmpty())
            out.add(Badge(mod.getString("version"), "plain"))
        /**
         * A missing or non-numeric price reads as 0.0 and adds no badge.
         */
        val price = mod.optDouble("price", 0.0)
        if (price > 0)
            /**
             * Whole prices lose the fraction: 150.0 shows as 150, while 99.5 stays 99.5.
             */
            out.add(Badge(
                "${if (price % 1.0 == 0.0) price.toLong() else price}${""}",
                "price"))
        return out
    }

    /**
     * An unknown or missing access value falls to the else branch with kind "plain".
     */
    fun accessBadge(mod: JSONObject): Badge = when (mod.optString("access")) {
        "direct" -> Badge("", "")
        "locked" -> {
            // need is read only for locked cards; any value other than the two listed gets the
            // generic paid-role label.
            val need = mod.optString("need")
            val label = when (need) {
                "vip" -> ""
                "buy" -> "Платный файл"
                else -> "Нужна платная роль"
            }
            Badge(label, "warn")
        }
        "own" -> Badge("Свой мод", "info")
        "forum" -> Badge("Автоустановка — с платной ролью", "info")
        "login" -> Badge("Нужен вход на форум", "warn")
        else -> Badge("", "plain")
    }

    /**
     * kind is the key the screen acts on, label is the button text, enabled false greys the
     * button, and hint holds the longer explanation.
     */
    class Action(
        val kind: String,
        val label: String,
        val enabled: Boolean = true,
        val hint: String = "",
    )

    /**
     * Кнопки своего мода: зависят от того, установлен ли он, выключен ли
     * и лежит ли его файл на телефоне.
     */
    private fun ownActions(
        mod: JSONObject, game: String,
        installed: ModInfo?, disabled: ModInfo?,
    ): List<Action> {
        /**
         * Checks run in order: installed, then disabled, then a missing local file, then the
         * can_install flag, then no game chosen; the first match returns.
         */
        if (installed != null) return listOf(
            Action("disable", "Отключить", hint =
                "Вернуть файлы игры, какими они были до этого мода, а сам мод убрать " +
                "в отдельную папку. Включить его обратно можно без скачивания."),
            Action("uninstall", "Откатить", hint =
                "Вернуть файлы игры, какими они были до этого мода."),
        )
        if (disabled != null) return listOf(
            Action("enable", "Включить", hint =
                "Поставить мод обратно из сохранённой папки."),
            Action("delete_disabled", "Удалить копию", hint =
                "Стереть сохранённую копию мода."),
        )
        val forget = Action("forget_own", "Убрать из списка",
            hint = "Мод пропадёт из списка. Сам файл на телефоне не удаляется.")
        /**
         * optBoolean gives false when "local" is absent, so a card without the flag is treated as
         * having no file.
         */
        if (!mod.optBoolean("local")) return listOf(
            // Файла нет — переустановить неоткуда: только убрать из списка.
            Action("install", "Файл не найден", enabled = false,
                hint = "Файл этого мода уже не лежит на телефоне."),
            forget,
        )
        if (!mod.optBoolean("can_install")) return listOf(
            Action("install", "Только для VIP", enabled = false,
                hint = "Свои моды устанавливает VIP."),
            forget,
        )
        if (game.isEmpty()) return listOf(
            Action("install", "Выберите игру", enabled = false,
                hint = "Сначала выберите игру сверху."),
            forget,
        )
        return listOf(Action("install", "Установить", hint =
            "Поставить мод из вашего файла (ZIP с папкой packs или Data). " +
            "Оригиналы заменяемых файлов сохранятся."), forget)
    }

    /**
     * Состав кнопок под карточкой. Каждая короткая; длинное объяснение
     * каждой кнопки — в Action.hint. [installed]/[disabled] — установлен
     * ли мод сейчас / лежит ли он выключенным.
     */
    fun actionsFor(
        mod: JSONObject, game: String = "",
        installed: ModInfo? = null, disabled: ModInfo? = null,
    ): List<Action> {
        // Own mods are handled before the disabled check below, so they get the disabled-state
        // buttons from ownActions.
        if (mod.optString("access") == "own") {
            return ownActions(mod, game, installed, disabled)
        }
        // Мод выключен: включить из сохранённой копии или стереть её.
        if (disabled != null && installed == null) {
            return listOf(
                Action("enable", "Включить", hint =
                    "Поставить мод обратно из сохранённой папки: скачивание не нужно."),
                Action("delete_disabled", "Удалить копию", hint =
                    "Стереть сохранённую копию мода. На игру это не влияет."),
            )
        }
        // login, forum and locked cards, and any unknown access value, take this branch.
        if (mod.optString("access") != "direct") {
            val first = forumAction(mod)
            // Установленный мод можно ещё выключить или откатить.
            if (installed != null) {
                return listOf(
                    first,
                    Action("disable", "Отключить", hint =
                        "Вернуть файлы игры, какими они были до этого мода, а сам мод убрать " +
                        "в отдельную папку. Включить его обратно можно без скачивания."),
                    Action("uninstall", "Откатить", hint =
                        "Вернуть файлы игры, какими они были до этого мода."),
                )
            }
            return listOf(first)
        }
        val games = strings(mod.optJSONArray("games"))
        val platforms = strings(mod.optJSONArray("platforms"))
        // From here: a game must be chosen, the card must list it (an empty list means any game),
        // and it must list Android (an empty list means any platform).
        if (game.isEmpty()) return listOf(Action("install", "Выберите игру", false,
            "Сначала выберите игру сверху."))
        // A card listing only other game codes gets a single disabled button naming the card's
        // games and the chosen one.
        if (games.isNotEmpty() && game !in games) {
            val has = games.mapNotNull { GAMES[it] }.joinToString("")
            // A chosen code missing from GAMES is shown as it is.
            val chosen = GAMES[game] ?: game
            return listOf(Action("install",
                if (has.isNotEmpty()) "Мод для $has" else "Другая игра", false,
                "Файл для ${has.ifEmpty { "другой игры" }}, а выбрана игра $chosen."))
        }
        if (platforms.isNotEmpty() && PLATFORM !in platforms)
            return listOf(Action("install", "Не для Android", false, "Этот файл не для Android."))
        if (installed != null) {
            val out = mutableListOf<Action>()
            // Any difference in version_id counts as an update, not only a higher one, and a card
            // without version_id reads as 0.
            if (installed.versionId != mod.optLong("version_id")) out.add(Action("install",
                "Обновить", hint =
                "На форуме вышла другая версия: скачать, проверить и заменить установленную."))
            out.addAll(listOf(
                Action("disable", "Отключить", hint =
                    "Вернуть файлы игры, какими они были до этого мода, а сам мод убрать " +
                    "в отдельную папку. Включить его обратно можно без скачивания."),
                Action("uninstall", "Откатить", hint =
                    "Вернуть файлы игры, какими они были до этого мода."),
            ))
            return out
        }
        return listOf(Action("install", "Установить", hint =
            "Скачать и установить в игру. Если что-то пойдёт не так, мод можно " +
            "вернуть назад кнопкой «Откатить»."))
    }

    /**
     * forum opens the mod page, locked splits by need into buy or upgrade, and every other value
     * asks the user to log in.
     */
    private fun forumAction(mod: JSONObject): Action {
        val access = mod.optString("access")
        if (access == "forum") return Action("open_forum", "Скачать и установить", true,
            "Откроется страница мода на форуме: скачайте файл там и вернитесь " +
            "в ModManager. Он сам проверит файл и поставит мод. " +
            "С платной ролью приложение скачивает и ставит файл одним нажатием.")
        if (access == "locked")
            return if (mod.optString("need") == "buy")
                Action("buy", "Купить на форуме", true,
                    "Это платный файл: его покупают на странице файла на форуме, " +
                    "после покупки он станет доступен.")
            else
                Action("upgrade", "Повысить роль", true,
                    "Для этого файла нужна ${if (mod.optString("need") == "vip") "VIP" else "платная роль"}.")
        return Action("login_forum", "Войти на форум", true,
            "Чтобы скачать файл, войдите на форум.")
    }

    /**
     * Strips the suffix CAT_TAIL matches, from the word для to the end, ignoring case, then trims;
     * if nothing remains, the full name is kept.
     */
    fun shortCategory(name: String) =
        CAT_TAIL.replace(name, "").trim().ifEmpty { name }

    private val CAT_TAIL = Regex("\\s+для\\s+Tanks\\s+Blitz.*$", RegexOption.IGNORE_CASE)

    /** Для поиска: без регистра, ё == е. */
    private fun norm(s: String) = s.lowercase().replace('ё', 'е')

    /** Все слова запроса должны найтись в карточке; пустой запрос — всё. */
    fun matches(mod: JSONObject, query: String): Boolean {
        // The query is lowercased, ё becomes е, and it is split on whitespace; blank pieces are
        // dropped, so a query of only spaces matches every card.
        val q = norm(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (q.isEmpty()) return true
        val hay = norm(listOf(mod.optString("title"), mod.optString("category"),
            mod.optString("version"), mod.optString("prefix")).joinToString(" "))
        // Each word is a substring test, so "лам" matches a title containing "лампа".
        return q.all { it in hay }
    }

    /**
     * True only when a record exists and its versionId differs from the card's version_id, where a
     * missing one reads as 0.
     */
    fun hasUpdate(mod: JSONObject, installed: ModInfo?) =
        installed != null && installed.versionId != mod.optLong("version_id")

    /**
     * mods holds installed records and off holds disabled ones. "new" excludes both, "disabled"
     * skips cards that are also installed, and an unknown status returns the list unchanged.
     */
    fun byStatus(items: List<JSONObject>, status: String,
                 mods: Map<String, ModInfo>,
                 off: Map<String, ModInfo> = emptyMap()): List<JSONObject> {
        // org.json's get throws when "id" is absent; toString lets numeric and string ids hit the
        // same key.
        fun id(m: JSONObject) = m.get("id").toString()
        return when (status) {
            "updates" -> items.filter { hasUpdate(it, mods[id(it)]) }
            "new" -> items.filter { id(it) !in mods && id(it) !in off }
            "installed" -> items.filter { id(it) in mods }
            "disabled" -> items.filter { id(it) in off && id(it) !in mods }
            else -> items
        }
    }

    /** Приоритет карточки в списке: обновления → установленные →
     *  лежащие выключенными → остальные. */
    fun installedFirst(items: List<JSONObject>, mods: Map<String, ModInfo>,
                       off: Map<String, ModInfo> = emptyMap()): List<JSONObject> {
        fun id(m: JSONObject) = m.get("id").toString()
        // An installed card with a different version_id ranks 0, an installed one with the same
        // version_id ranks 1, one only in off ranks 2, and the rest rank 3.
        fun rank(m: JSONObject) = when {
            hasUpdate(m, mods[id(m)]) -> 0
            id(m) in mods -> 1
            id(m) in off -> 2
            else -> 3
        }
        // sortedWith is stable, so cards of equal rank keep their incoming order, including an
        // order set earlier by sortItems.
        return items.sortedWith(compareBy { rank(it) })
    }

    /**
     * "name" sorts by lowercased title, "fresh" sorts the "updated" strings as text in descending
     * order, and any other value keeps the order.
     */
    fun sortItems(items: List<JSONObject>, sort: String): List<JSONObject> = when (sort) {
        "name" -> items.sortedWith(compareBy { it.optString("title").lowercase() })
        "fresh" -> items.sortedWith { a, b -> b.optString("updated").compareTo(a.optString("updated")) }
        else -> items
    }

    /** Подпись роли на форуме. */
    fun roleText(forum: JSONObject?): String = when {
        // vip is checked before paid, so a user flagged as both is shown as VIP.
        forum == null -> ""
        forum.optBoolean("vip") -> "VIP"
        forum.optBoolean("paid") -> "Платная роль"
        else -> "Без платной роли"
    }

    /** Может ли пользователь добавлять свои моды: только VIP на форуме. */
    fun canAddOwn(me: JSONObject?): Boolean =
        me?.optJSONObject("forum")?.optBoolean("vip") == true

    /** Доступна ли сборка: платная роль или VIP на форуме либо оплата в магазине. */
    fun canBuild(me: JSONObject?): Boolean {
        // Any one of the three flags is enough; a missing me, forum or shop object counts as
        // false.
        val forum = me?.optJSONObject("forum")
        val shop = me?.optJSONObject("shop")
        return (forum?.optBoolean("paid") == true || forum?.optBoolean("vip") == true)
            || shop?.optBoolean("paid") == true
    }

    /**
     * Counts cards per category_id, skipping 0 (missing or unparsable). Name, lft and depth come
     * from the first card seen with that id.
     */
    fun categories(items: List<JSONObject>): List<Category> {
        class Raw(val id: Long, val full: String, var count: Int,
                  val lft: Long, val depth: Int)

        val map = LinkedHashMap<Long, Raw>()
        for (m in items) {
            val id = m.optLong("category_id")
            if (id == 0L) continue
            map.getOrPut(id) {
                Raw(id, shortCategory(m.optString("category")),
                    0, m.optLong("category_lft").takeIf { it != 0L } ?: 1_000_000_000L,
                    m.optInt("category_depth"))
            }.count++
        }
        // Maps each depth to the full name of the last category placed at that depth, so a child
        // finds the parent that precedes it in lft order.
        val seen = HashMap<Int, String>()
        // Sorted by lft, with ties broken by short name.
        val sorted = map.values.sortedWith(compareBy({ it.lft }, { it.full }))
        val out = ArrayList<Category>()
        for (c in sorted) {
            // Имя подкатегории без хвоста с именем родителя.
            val parent = if (c.depth > 0) seen[c.depth - 1] else null
            var name = c.full
            // The check is case-sensitive: with parent "Моды", the child "Звуковые Моды" becomes
            // "Звуковые", and a child named exactly like its parent keeps its full name.
            if (parent != null && name.endsWith(parent)) {
                val rest = name.dropLast(parent.length).trim().trim(*charArrayOf()).trim()
                name = rest.ifEmpty { c.full }
            }
            // Stored after the parent lookup, so a later sibling at the same depth replaces this
            // entry.
            seen[c.depth] = c.full
            out.add(Category(c.id, name, c.count, c.depth))
        }
        return out
    }

    /**
     * name may have the parent's tail removed, count is the number of cards in the category, and
     * depth is taken from the first card seen.
     */
    class Category(val id: Long, val name: String, val count: Int, val depth: Int)

    /**
     * A null array gives an empty list, and each element is converted with toString.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.get(it).toString() }
}
