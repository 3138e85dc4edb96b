package com.welnovex.modmanager

/** Ответ 426: версия приложения ниже наименьшей, которую принимает магазин. */
class UpgradeRequired(message: String) : ApiException("upgrade_required", message, 426)
