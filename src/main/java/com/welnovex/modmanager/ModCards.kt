/*
 * Adds one lazy list item per mod JSON object, rendering Card with the shared model.
 */
package com.welnovex.modmanager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Список карточек модов: каждая карточка в Box с отступами.
internal fun LazyListScope.modCards(mods: List<JSONObject>, model: AppModel) {
    // No key is given, so each item is identified by its position in mods.
    items(mods) { mod ->
        Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) { Card(model, mod) }
    }
}
