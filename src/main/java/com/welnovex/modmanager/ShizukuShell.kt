package com.welnovex.modmanager

import rikka.shizuku.Shizuku

/** Оболочка через Shizuku. */
class ShizukuShell : ProcessShell({ command ->
    // Shizuku.newProcess скрыт, поэтому вызываем его через рефлексию.
    val m = Shizuku::class.java.getDeclaredMethod(
        "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
    )
    m.isAccessible = true
    /**
     * The whole command goes to sh -c as one argument, so callers must quote paths themselves.
     */
    m.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
})
