package com.welnovex.modmanager

/** Работа остановлена пользователем, а не сбоем. */
class Cancelled : InstallException("Отменено.")
