package com.welnovex.modmanager

/** Ошибка чтения или записи файла DVPL. */
class DvplException(message: String) : Exception(message)
