/*
 * Holds each fixed button, title and field-label text as a composable lambda created once, when
 * the object is first used, so callers can pass the same instance on every recomposition instead
 * of building a new lambda each time. Lambdas with a RowScope receiver match content slots typed
 * like Material3 Button's, while plain () -> Unit ones match label and title slots, and the two
 * types are not interchangeable at the call site. Each lambda only emits a Text and keeps no
 * state, so any number of screens can share one.
 */
package com.welnovex.modmanager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivity {
    /**
     * Internal visibility limits use to this module; the body ignores the RowScope receiver, which
     * exists only to fix the type a button slot expects.
     */
    internal val logout: @Composable (RowScope.() -> Unit) = @Composable { Text("Выйти") }

    /**
     * All seven cancel lambdas (cancelLogin, cancelManual, cancelAdb, cancelConflict,
     * cancelConfirm, cancelVariant, cancelJob) show identical text but are distinct instances, so
     * rewording one leaves the others unchanged.
     */
    internal val cancelLogin: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val loginForum: @Composable (RowScope.() -> Unit) = @Composable { Text("Войти через форум") }

    internal val loginShop: @Composable (RowScope.() -> Unit) = @Composable { Text("Войти через магазин") }

    internal val openDownloadPage: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть страницу скачивания") }

    /**
     * Having no RowScope receiver, this fits a label slot rather than button content; the same
     * holds for anyStatus, adbTitle, portLabel, codeLabel, conflictTitle, buildNameLabel,
     * variantTitle and noButton.
     */
    internal val searchLabel: @Composable (() -> Unit) = @Composable { Text("Поиск по названию") }

    internal val reloadList: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить список") }

    internal val builds: @Composable (RowScope.() -> Unit) = @Composable { Text("Сборки") }

    /**
     * The VIP wording is static text; this lambda performs no check of its own.
     */
    internal val addOwn: @Composable (RowScope.() -> Unit) = @Composable { Text("Свой мод (VIP)") }

    internal val anyStatus: @Composable (() -> Unit) = @Composable { Text("Любой статус") }

    internal val checkAgain: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить снова") }

    internal val restoreOriginal: @Composable (RowScope.() -> Unit) = @Composable { Text("Вернуть оригинал") }

    /**
     * The trailing ellipsis is a single literal character in the string, not produced by Text
     * overflow handling.
     */
    internal val updateFromApk: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить игру из своего APK…") }

    internal val saveKey: @Composable (RowScope.() -> Unit) = @Composable { Text("Сохранить") }

    internal val loadKey: @Composable (RowScope.() -> Unit) = @Composable { Text("Загрузить") }

    internal val abortSwitch: @Composable (RowScope.() -> Unit) = @Composable { Text("Отменить начатую замену") }

    internal val pickDownloaded: @Composable (RowScope.() -> Unit) = @Composable { Text("Выбрать скачанный файл") }

    internal val openPage: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть страницу") }

    internal val cancelManual: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val update: @Composable (RowScope.() -> Unit) = @Composable { Text("Обновить") }

    internal val downloadOnSite: @Composable (RowScope.() -> Unit) = @Composable { Text("Скачать на сайте") }

    internal val connect: @Composable (RowScope.() -> Unit) = @Composable { Text("Подключить") }

    internal val cancelAdb: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val adbTitle: @Composable (() -> Unit) = @Composable { Text("ADB по Wi-Fi") }

    internal val portLabel: @Composable (() -> Unit) = @Composable { Text("Порт (из окна с кодом)") }

    /**
     * The six-digit figure is wording only; nothing here restricts what the field accepts.
     */
    internal val codeLabel: @Composable (() -> Unit) = @Composable { Text("Код сопряжения (6 цифр)") }

    internal val installAnyway: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить всё равно") }

    internal val cancelConflict: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val conflictTitle: @Composable (() -> Unit) = @Composable { Text("Моды меняют одни и те же файлы") }

    internal val buildNameLabel: @Composable (() -> Unit) = @Composable { Text("Название новой сборки") }

    internal val createBuild: @Composable (RowScope.() -> Unit) = @Composable { Text("Создать сборку") }

    internal val install: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить") }

    internal val check: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить") }

    internal val edit: @Composable (RowScope.() -> Unit) = @Composable { Text("Изменить") }

    internal val delete: @Composable (RowScope.() -> Unit) = @Composable { Text("Удалить") }

    /**
     * These symbols use the surrounding text style, unlike previousImage and nextImage, which set
     * fontSize explicitly.
     */
    internal val moveUp: @Composable (RowScope.() -> Unit) = @Composable { Text("↑") }

    internal val moveDown: @Composable (RowScope.() -> Unit) = @Composable { Text("↓") }

    internal val remove: @Composable (RowScope.() -> Unit) = @Composable { Text("✕") }

    internal val addOwnToBuild: @Composable (RowScope.() -> Unit) = @Composable { Text("＋ Свой мод из файла (ZIP) — только VIP") }

    internal val addToBuild: @Composable (RowScope.() -> Unit) = @Composable { Text("Добавить") }

    internal val installBuild: @Composable (RowScope.() -> Unit) = @Composable { Text("Установить сборку") }

    internal val checkBuild: @Composable (RowScope.() -> Unit) = @Composable { Text("Проверить сборку") }

    internal val proceed: @Composable (RowScope.() -> Unit) = @Composable { Text("Продолжить") }

    internal val cancelConfirm: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val variantTitle: @Composable (() -> Unit) = @Composable { Text("Выберите вариант") }

    /**
     * The body emits nothing, so passing it fills a required slot without drawing any text.
     */
    internal val noButton: @Composable (() -> Unit) = @Composable {  }

    internal val cancelVariant: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    internal val done: @Composable (RowScope.() -> Unit) = @Composable { Text("Готово") }

    internal val cancelJob: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }

    /**
     * Only the size is overridden, and in sp it follows the user's font-scale setting; all other
     * style comes from the surrounding theme.
     */
    internal val previousImage: @Composable (RowScope.() -> Unit) = @Composable { Text("‹", fontSize = 22.sp) }

    internal val nextImage: @Composable (RowScope.() -> Unit) = @Composable { Text("›", fontSize = 22.sp) }

    internal val video: @Composable (RowScope.() -> Unit) = @Composable { Text("▶ Видео на YouTube") }

    internal val openForum: @Composable (RowScope.() -> Unit) = @Composable { Text("Открыть на форуме") }

    /**
     * Like every member, this is a read-only val set when the object initialises, so changing it
     * means editing this declaration rather than assigning at run time.
     */
    internal val close: @Composable (RowScope.() -> Unit) = @Composable { Text("Закрыть") }
}
