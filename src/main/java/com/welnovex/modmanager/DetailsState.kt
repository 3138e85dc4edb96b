/*
 * Holds one snapshot of the details screen: the catalog entry, the fetched data, loaded bitmaps
 * and an error text. Its getters derive display fields from data on each access.
 */
package com.welnovex.modmanager

import android.graphics.Bitmap
import org.json.JSONObject

/** Состояние экрана подробностей мода. */
class DetailsState(
    val entry: JSONObject,
    val data: JSONObject? = null,
    val images: List<Bitmap?> = emptyList(),
    val error: String = "",
) {
    /**
     * Loading lasts until either data or a non-empty error arrives.
     */
    val loading get() = data == null && error.isEmpty()
    val description get() = tidy(data?.optString("description").orEmpty())
    val tagLine get() = data?.optString("tag_line").orEmpty()
    val videos get(): List<String> {
        val arr = data?.optJSONArray("videos") ?: return emptyList()
        // Only strings that fully match the YouTube watch pattern are kept, at most three.
        return (0 until arr.length()).map { arr.optString(it) }
            .filter { it.matches(YOUTUBE) }.take(3)
    }
    companion object {
        private val YOUTUBE = Regex("https://www\\.youtube\\.com/watch\\?v=[A-Za-z0-9_-]{6,20}")
        /** Убираем пробелы в конце строк и схлопываем серии пустых строк. */
        fun tidy(s: String) = s.lines().joinToString("\n") { it.trimEnd() }
            .replace(Regex("\n\\s*\n(\\s*\n)+"), "\n\n").trim()
        /** Только картинки с форума и только не иконки. */
        fun imageUrls(data: JSONObject): List<String> {
            // Keeps at most nine URLs, and all other strings are dropped.
            val arr = data.optJSONArray("images") ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
                .filter { it.startsWith("${Hosts.FORUM}/") &&
                          !it.contains("/resource_icons/") }
                .take(9)
        }
    }
}
