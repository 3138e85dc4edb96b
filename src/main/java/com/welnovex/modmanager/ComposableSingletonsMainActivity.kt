package com.welnovex.modmanager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each value is a composable lambda that captures no state, so one shared instance can be passed
 * to any slot and reused on every recomposition. Labels are literal strings, not resources, so
 * wording changes are made here.
 */
object ComposableSingletonsMainActivity {
    /**
     * A RowScope receiver fits row-shaped content slots such as material3 Button or TextButton
     * content. Those slots reject the plain lambdas below.
     */
    internal val lambda1: @Composable (RowScope.() -> Unit) = @Composable { Text("Выйти") }

    /**
     * Several entries show the same "Отмена" text but are separate values. Editing one does not
     * change the others.
     */
    internal val lambda2: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda3: @Composable (RowScope.() -> Unit) = @Composable { Text("Войти через форум") }

    internal val lambda4: @Composable (RowScope.() -> Unit) = @Composable { Text("Войти через магазин") }

    internal val lambda5: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть страницу скачивания") }

    /**
     * A plain lambda with no receiver fits slots such as a text field label or placeholder, or a
     * dialog title.
     */
    internal val lambda6: @Composable (() -> Unit) = @Composable { Text("Поиск по названию") }

    internal val lambda7: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить список") }

    internal val lambda8: @Composable (RowScope.() -> Unit) = @Composable { Text("Сборки") }

    internal val lambda9: @Composable (RowScope.() -> Unit) = @Composable { Text("Свой мод (VIP)") }

    internal val lambda10: @Composable (() -> Unit) = @Composable { Text("Любой статус") }

    internal val lambda11: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить снова") }

    internal val lambda12: @Composable (RowScope.() -> Unit) = @Composable { Text("Вернуть оригинал") }

    internal val lambda13: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить игру из своего APK…") }

    internal val lambda14: @Composable (RowScope.() -> Unit) = @Composable { Text("Сохранить") }

    internal val lambda15: @Composable (RowScope.() -> Unit) = @Composable { Text("Загрузить") }

    internal val lambda16: @Composable (RowScope.() -> Unit) = @Composable { Text("Отменить начатую замену") }

    internal val lambda17: @Composable (RowScope.() -> Unit) = @Composable { Text("Выбрать скачанный файл") }

    internal val lambda18: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть страницу") }

    /**
     * This draws nothing, for a slot that takes a non-null lambda where no content is shown.
     */
    internal val lambda19: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda20: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить") }

    /**
     * An explicit 22.sp overrides the size inherited from the surrounding text style, so this
     * single glyph is larger than the other labels.
     */
    internal val lambda21: @Composable (RowScope.() -> Unit) = @Composable { Text("Скачать на сайте") }

    internal val lambda22: @Composable (RowScope.() -> Unit) = @Composable { Text("Подключить") }

    internal val lambda23: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda24: @Composable (() -> Unit) = @Composable { Text("ADB по Wi-Fi") }

    internal val lambda25: @Composable (() -> Unit) = @Composable { Text("Порт (из окна с кодом)") }

    internal val lambda26: @Composable (() -> Unit) = @Composable { Text("Код сопряжения (6 цифр)") }

    internal val lambda27: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить всё равно") }

    internal val lambda28: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda29: @Composable (() -> Unit) = @Composable { Text("Моды меняют одни и те же файлы") }

    internal val lambda30: @Composable (() -> Unit) = @Composable { Text("Название новой сборки") }

    internal val lambda31: @Composable (RowScope.() -> Unit) = @Composable { Text("Создать сборку") }

    internal val lambda32: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить") }

    internal val lambda33: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить") }

    internal val lambda34: @Composable (RowScope.() -> Unit) = @Composable { Text("Изменить") }

    internal val lambda35: @Composable (RowScope.() -> Unit) = @Composable { Text("Удалить") }

    internal val lambda36: @Composable (RowScope.() -> Unit) = @Composable { Text("↑") }

    internal val lambda37: @Composable (RowScope.() -> Unit) = @Composable { Text("↓") }

    internal val lambda38: @Composable (RowScope.() -> Unit) = @Composable { Text("✕") }

    internal val lambda39: @Composable (RowScope.() -> Unit) = @Composable { Text("＋ Свой мод из файла (ZIP) — только VIP") }

    internal val lambda40: @Composable (RowScope.() -> Unit) = @Composable { Text("Добавить") }

    internal val lambda41: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить сборку") }

    internal val lambda42: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить сборку") }

    internal val lambda43: @Composable (RowScope.() -> Unit) = @Composable { Text("Продолжить") }

    internal val lambda44: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda45: @Composable (() -> Unit) = @Composable { Text("Выберите вариант") }

    internal val lambda46: @Composable (() -> Unit) = @Composable {  }

    internal val lambda47: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda48: @Composable (RowScope.() -> Unit) = @Composable { Text("Готово") }

    internal val lambda49: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val lambda50: @Composable (RowScope.() -> Unit) = @Composable { Text("‹", fontSize = 22.sp) }

    internal val lambda51: @Composable (RowScope.() -> Unit) = @Composable { Text("›", fontSize = 22.sp) }

    internal val lambda52: @Composable (RowScope.() -> Unit) = @Composable { Text("▶ Видео на YouTube") }

    internal val lambda53: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть на форуме") }

    internal val lambda54: @Composable (RowScope.() -> Unit) = @Composable { Text("Закрыть") }
}
