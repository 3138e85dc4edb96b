package com.welnovex.modmanager

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Inflater
import net.jpountz.lz4.LZ4Factory

/**
 * Чистая логика формата DVPL.
 *
 * В DVPL к данным файла добавляется подвал из 20 байт, а сами данные могут быть
 * сжаты одним из алгоритмов.
 *
 * Подвал (20 байт, числа записаны «младший байт первым»):
 * ```
 * БАЙТЫ  0..3    исходный размер файла до сжатия (u32)
 * БАЙТЫ  4..7    длина сжатых данных (u32)
 * БАЙТЫ  8..11   CRC32 сжатых данных (u32)
 * БАЙТЫ 12..15   тип сжатия (u32): 0 нет, 1 LZ4, 2 LZ4_HC, 3 DEFLATE, 4 LZ4_HEADER
 * БАЙТЫ 16..19   метка "DVPL" в ASCII
 * ```
 * Никакого ключа шифрования в файле нет.
 *
 * Здесь ТОЛЬКО чистые функции «байты → байты», которые ничего не
 * ставят и ничего не удаляют сами.
 */
object Dvpl {

    const val FOOTER = 20
    const val SUFFIX = ".dvpl"

    // Типы сжатия. Числа — сохранённые в подвале коды.
    const val NONE = 0
    const val LZ4 = 1         // самое быстрое сжатие
    const val LZ4_HC = 2      // сжимает плотнее, медленнее (по умолчанию)
    const val DEFLATE = 3     // zip-шное сжатие
    const val LZ4_HEADER = 4  // LZ4 с шапкой в начале данных

    // Предохранитель: файлы, заявляющие размер больше 1 ГиБ, не распаковываются.
    const val MAX_SIZE = 1L shl 30

    private val MAGIC = "DVPL".toByteArray(Charsets.US_ASCII)
    private val lz4 = LZ4Factory.safeInstance()

    /** Разобранный подвал DVPL. */
    class Footer(
        val originalSize: Long,
        val dataSize: Long,
        val crc32: Long,
        val type: Int,
    )

    /** Имя файла оканчивается на .dvpl (без учёта регистра). */
    fun isDvpl(name: String): Boolean = name.lowercase(Locale.ROOT).endsWith(SUFFIX)

    /**
     * Drops the last five characters, so the suffix is removed whatever its case.
     */
    fun plainName(name: String): String = if (isDvpl(name)) name.dropLast(SUFFIX.length) else name
    fun dvplName(name: String): String = if (isDvpl(name)) name else name + SUFFIX

    /** Читает 20-байтный подвал с конца файла, бросает исключение, если метки нет. */
    fun parseFooter(data: ByteArray): Footer {
        // Length is checked first, so copyOfRange never gets a negative start.
        if (data.size < FOOTER ||
            !data.copyOfRange(data.size - 4, data.size).contentEquals(MAGIC)
        ) throw DvplException("Это не файл DVPL: нет метки в конце.")

        val f = ByteBuffer.wrap(data, data.size - FOOTER, 16).order(ByteOrder.LITTLE_ENDIAN)
        return Footer(
            originalSize = f.u32(),
            dataSize = f.u32(),
            crc32 = f.u32(),
            type = f.u32().toInt(),
        )
    }

    /**
     * Masking reads the field as unsigned: bytes FF FF FF FF give 4294967295, not -1.
     */
    private fun ByteBuffer.u32(): Long = getInt().toLong() and 0xFFFFFFFFL
    private fun crc(bytes: ByteArray, off: Int = 0, len: Int = bytes.size) =
        CRC32().apply { update(bytes, off, len) }.value

    /** Разворачивает DVPL в чистые байты. Бросает DvplException, если файл не DVPL или повреждён. */
    fun decode(data: ByteArray): ByteArray {
        val f = parseFooter(data)
        val body = data.size - FOOTER

        if (body.toLong() != f.dataSize)
            throw DvplException("Файл DVPL повреждён: размер данных не совпал с подвалом.")
        if (crc(data, 0, body) != f.crc32)
            throw DvplException("Файл DVPL повреждён: контрольная сумма не сошлась.")
        if (f.originalSize > MAX_SIZE)
            throw DvplException("Файл DVPL заявляет слишком большой размер: не распаковываем.")

        // Narrowing to Int is safe because originalSize was checked against MAX_SIZE (2^30) just
        // above.
        val target = f.originalSize.toInt()
        return try {
            when (f.type) {
                NONE -> {
                    if (f.originalSize != f.dataSize)
                        throw DvplException("Файл DVPL повреждён: без сжатия размеры должны совпадать.")
                    data.copyOfRange(0, body)
                }
                LZ4, LZ4_HC -> {
                    // Страховка от бомбы: LZ4 не может сжимать лучше чем ~255× на блок,
                    // так что заявленный originalSize выше порога только если файл сочинён.
                    if (target > body.toLong() * 260 + 64)
                        throw DvplException("Файл DVPL повреждён: недопустимый размер исходных данных.")
                    lz4.safeDecompressor().decompress(data, 0, body, target)
                }
                LZ4_HEADER -> {
                    // Шапка в начале данных: в байтах [4..7] — смещение сжатого тела.
                    if (body < 28)
                        throw DvplException("Файл DVPL повреждён: слишком короткие данные.")
                    val offset = ByteBuffer.wrap(data, 4, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).int
                    val blobLen = body - offset
                    // Offset must lie between 16 and body, which keeps blobLen non-negative; the
                    // Long product avoids Int overflow.
                    if (offset !in 16..body || target > blobLen * 260L + 64)
                        throw DvplException("Файл DVPL повреждён: неверная шапка данных.")
                    lz4.safeDecompressor().decompress(data, offset, blobLen, target)
                }
                DEFLATE -> {
                    val inflater = Inflater(true)
                    try {
                        inflater.setInput(data, 0, body)
                        // One spare byte beyond target means a stream that inflates to more than
                        // target bytes fills the buffer, and the size check below then rejects the
                        // file.
                        var out = ByteArray(target + 1)
                        var written = 0
                        while (!inflater.finished() && written < out.size) {
                            val n = inflater.inflate(out, written, out.size - written)
                            // No output while waiting for input or a dictionary means the stream
                            // ended early, so stop instead of looping; the short result then fails
                            // the size check.
                            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                            written += n
                        }
                        out.copyOf(written)
                    } finally {
                        inflater.end()
                    }
                }
                else -> throw DvplException("Неизвестный тип сжатия DVPL: ${f.type}.")
            }
        } catch (e: DvplException) {
            // Rethrown as is, so specific messages are not replaced by the generic one below.
            throw e
        } catch (e: Exception) {
            throw DvplException("Файл DVPL повреждён: данные не распаковываются.")
        }.also { result ->
            if (result.size != target)
                throw DvplException("Файл DVPL повреждён: размер после распаковки не совпал.")
        }
    }

    /** Упаковывает обычные байты в DVPL (подвал + сжатие). */
    fun encode(data: ByteArray, compression: Compression = Compression.LZ4_HC): ByteArray {
        if (data.size > MAX_SIZE)
            throw DvplException("Файл слишком большой для DVPL.")

        val packed: ByteArray
        val type: Int
        if (data.isEmpty() || compression == Compression.NONE) {
            packed = data; type = NONE
        } else {
            val candidate = when (compression) {
                Compression.LZ4_HC -> lz4.highCompressor().compress(data)
                else -> lz4.fastCompressor().compress(data)
            }
            // Если сжатие не уменьшило файл, храним его без сжатия.
            if (candidate.size >= data.size) {
                // Falling back to NONE keeps originalSize equal to dataSize, which decode requires
                // for that type.
                packed = data; type = NONE
            } else {
                packed = candidate
                // Any option other than LZ4_HC and NONE uses the fast compressor and is recorded
                // as LZ4.
                type = if (compression == Compression.LZ4_HC) LZ4_HC else LZ4
            }
        }

        return ByteBuffer.allocate(packed.size + FOOTER).order(ByteOrder.LITTLE_ENDIAN)
            .put(packed)
            .putInt(data.size)
            .putInt(packed.size)
            .putInt(crc(packed).toInt())
            .putInt(type)
            .put(MAGIC)
            .array()
    }
}
