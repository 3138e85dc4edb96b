package com.welnovex.modmanager

/** Путь вне допустимых корней установки.
 *  Исключение отдельным типом, чтобы вызывающие различали причину по типу, а не по тексту. */
class OutsideRoots(message: String) : InstallException(message)
