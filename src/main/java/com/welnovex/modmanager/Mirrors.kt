package com.welnovex.modmanager

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Выбор зеркал. */
object Mirrors {

    /**
     * Проба одного зеркала запросом первого байта (Range: bytes=0-0).
     * Возвращает время ответа в секундах либо null: код 5xx или ошибка ввода-вывода.
     */
    fun probe(link: String, timeoutMs: Int = 4_000): Double? {
        val start = System.nanoTime()
        return try {
            val conn = URL(link).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("Range", "bytes=0-0")
                // Any status below 500, 4xx included, counts as reachable. The time includes the
                // connect.
                if (conn.responseCode >= 500) null else (System.nanoTime() - start) / 1e9
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Порядок обхода зеркал (индексы в [links]).
     * [pref] "ru"/"global" - сначала зеркала этого региона; иначе, если известен регион последнего
     * удачного зеркала [lastOk], - сначала он; иначе - по замеру [prober], недоступные в конце.
     */
    fun order(
        links: List<String>,
        regions: List<String> = emptyList(),
        pref: String = "auto",
        lastOk: String = "",
        prober: (String) -> Double? = ::probe,
    ): List<Int> {
        val n = links.size
        // Regions are padded with empty tags, so tags[it] stays valid when there are fewer regions
        // than links.
        val tags = (regions + List(maxOf(0, n - regions.size)) { "" })
        val all = (0 until n).toList()

        // With no links or one link there is nothing to order or probe.
        if (n < 2) return all
        when (pref) {
            "ru", "global" -> return all.sortedBy { if (tags[it] == pref) 0 else 1 }
        }
        if (lastOk.isNotEmpty() && lastOk in tags) {
            return all.sortedBy { if (tags[it] == lastOk) 0 else 1 }
        }
        // Замер всех зеркал параллельно
        val pool = Executors.newFixedThreadPool(n)
        return try {
            val tasks = links.map { c -> Callable { prober(c) } }
            val speeds = pool.invokeAll(tasks).map { it.get() }
            // null (недоступен) в конец очереди, доступные - от быстрейшего; при равенстве остаётся исходный порядок
            all.sortedWith(compareBy({ speeds[it] == null }, { speeds[it] ?: 0.0 }))
        } finally {
            pool.shutdownNow()
        }
    }
}
