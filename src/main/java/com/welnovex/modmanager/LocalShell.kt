package com.welnovex.modmanager

// ProcessShell, выполняющий команды через локальный `sh -c`.
class LocalShell : ProcessShell({ ProcessBuilder("sh", "-c", it).start() })
