/*
 * Rebuilds an APK with extra or replacement files under assets/Data/ and signs it again. build
 * checks the added names and has writeUnsigned produce a temporary unsigned ZIP. It then signs
 * that ZIP into the output with apksig and deletes the temporary file. writeUnsigned reads the
 * original central directory through readEntries, copies each kept entry's compressed bytes
 * unchanged behind a newly written local header, appends the additions, and writes a new central
 * directory and end record. A Counting stream tracks the write position, which gives the new
 * offsets, and padding aligns stored data, with stored .so files on 4096-byte boundaries.
 */
package com.welnovex.modmanager

import com.android.apksig.ApkSigner
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Пересборка APK: записи исходного ZIP копируются побайтно (без подписей
 * и без заменяемых файлов), новые файлы дописываются в конец, после чего
 * APK заново подписывается.
 */
object ApkBuilder {

    /**
     * ZIP record signatures as read in little-endian order: local file header, central directory
     * entry and end of central directory.
     */
    private const val LOCAL_SIG = 0x04034b50
    private const val CENTRAL_SIG = 0x02014b50
    private const val END_SIG = 0x06054b50

    /**
     * open is called once per addition while writing; its stream is read fully into memory and
     * then closed.
     */
    class Addition(val name: String, val open: () -> InputStream)

    /**
     * One central directory record of the source APK. offset is the local header position in the
     * original file, and newOffset is the header position in the rebuilt file, which is what the
     * new central directory stores.
     */
    private class Entry(
        val name: String,
        val flags: Int,
        val method: Int,
        val time: Int,
        val date: Int,
        val crc: Long,
        val csize: Long,
        val usize: Long,
        val internalAttr: Int,
        val externalAttr: Long,
        val offset: Long,
    ) {
        var newOffset: Long = 0
    }

    /**
     * Because it wraps the file stream from its first byte, pos equals the file offset of the next
     * byte written.
     */
    private class Counting(private val out: OutputStream) : OutputStream() {
        var pos = 0L
            private set

        override fun write(b: Int) {
            out.write(b)
            pos++
        }

        /**
         * OutputStream.write(ByteArray) delegates here, so whole-array writes of names, padding
         * and payloads are counted too.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            pos += len
        }

        /**
         * Little-endian order: 0x0314 is written as the bytes 14 03.
         */
        fun le16(v: Int) {
            write(v and 0xff)
            write((v shr 8) and 0xff)
        }

        /**
         * Writes two little-endian 16-bit halves, so any bits above 0xffffffff are dropped.
         */
        fun le32(v: Long) {
            le16((v and 0xffff).toInt())
            le16(((v shr 16) and 0xffff).toInt())
        }
    }

    /**
     * Only direct children of META-INF match. META-INF/CERT.RSA and META-INF/MANIFEST.MF are
     * dropped, but META-INF/services/x.RSA is kept because a slash remains after the prefix.
     */
    private fun isSignatureFile(name: String): Boolean =
        name.startsWith("META-INF/") &&
            !name.removePrefix("META-INF/").contains('/') &&
            (name == "META-INF/MANIFEST.MF" || name.matches(Regex(".*\\.(SF|RSA|DSA|EC)$")))

    /**
     * The end record is 22 bytes plus a comment of at most 65535 bytes, so the last 70000 bytes,
     * or the whole file if it is smaller, always contain it.
     */
    private fun readEntries(f: RandomAccessFile): List<Entry> {
        val fileLen = f.length()
        val tailLen = minOf(fileLen, 70000L).toInt()
        val tail = ByteArray(tailLen)
        f.seek(fileLen - tailLen)
        f.readFully(tail)

        var eocd = -1
        // Scanning backwards finds the signature nearest the end of the file; a file shorter than
        // 22 bytes gives an empty range and is rejected.
        for (i in tailLen - 22 downTo 0) {
            if (ByteBuffer.wrap(tail, i, 4).order(ByteOrder.LITTLE_ENDIAN).int == END_SIG) {
                eocd = i
                break
            }
        }
        if (eocd < 0) throw InstallException("Файл не похож на APK (нет оглавления ZIP).")

        val eb = ByteBuffer.wrap(tail, eocd, 22).slice().order(ByteOrder.LITTLE_ENDIAN)
        // Offsets 10, 12 and 16 of the end record hold the entry count, the directory size and the
        // directory start; all-ones values mark ZIP64.
        val total = eb.getShort(10).toInt() and 0xffff
        val cdSize = eb.getInt(12).toLong() and 0xffffffffL
        val cdOffset = eb.getInt(16).toLong() and 0xffffffffL
        if (total == 0xffff || cdSize == 0xffffffffL || cdOffset == 0xffffffffL) {
            throw InstallException("Такой большой APK (ZIP64) не поддерживается.")
        }

        val cd = ByteArray(cdSize.toInt())
        f.seek(cdOffset)
        f.readFully(cd)
        val b = ByteBuffer.wrap(cd).order(ByteOrder.LITTLE_ENDIAN)
        val out = ArrayList<Entry>(total)
        var pos = 0
        // Each central record is a fixed 46-byte part followed by name, extra and comment, so pos
        // advances by their sum; extra and comment are not kept.
        repeat(total) {
            if (b.getInt(pos) != CENTRAL_SIG) {
                throw InstallException("Оглавление APK повреждено.")
            }
            val flags = b.getShort(pos + 8).toInt() and 0xffff
            val method = b.getShort(pos + 10).toInt() and 0xffff
            val time = b.getShort(pos + 12).toInt() and 0xffff
            val date = b.getShort(pos + 14).toInt() and 0xffff
            val crc = b.getInt(pos + 16).toLong() and 0xffffffffL
            val csize = b.getInt(pos + 20).toLong() and 0xffffffffL
            val usize = b.getInt(pos + 24).toLong() and 0xffffffffL
            val nameLen = b.getShort(pos + 28).toInt() and 0xffff
            val extraLen = b.getShort(pos + 30).toInt() and 0xffff
            val commentLen = b.getShort(pos + 32).toInt() and 0xffff
            val internalAttr = b.getShort(pos + 36).toInt() and 0xffff
            val externalAttr = b.getInt(pos + 38).toLong() and 0xffffffffL
            val localOffset = b.getInt(pos + 42).toLong() and 0xffffffffL
            val name = String(cd, pos + 46, nameLen, Charsets.UTF_8)
            out += Entry(name, flags, method, time, date, crc, csize, usize, internalAttr, externalAttr, localOffset)
            pos += 46 + nameLen + extraLen + commentLen
        }
        return out
    }

    /**
     * Поле extra локального заголовка, выравнивающее начало данных записи
     * по [align]: сигнатура 0xD935 и длина заполнения. Если заполнение
     * короче 4 байт, оно удлиняется, чтобы вместить заголовок поля.
     */
    private fun padding(pos: Long, nameLen: Int, align: Int): ByteArray {
        // The local header is 30 bytes plus the name, and the padding is its extra field. Example:
        // pos 0 and an 11-byte name with align 4 give dataStart 41 and a gap of 3, which grows to
        // 7, so data starts at 48.
        val dataStart = pos + 30 + nameLen
        var len = ((align - dataStart % align) % align).toInt()
        if (len == 0) return ByteArray(0)
        // A gap shorter than 4 bytes cannot hold the field's own header, so one more align is
        // added, which keeps the data aligned.
        if (len < 4) len += align
        // The length in bytes 2-3 leaves out the field's own 4-byte header; the remaining bytes
        // stay zero.
        val p = ByteArray(len)
        p[0] = 0x35
        p[1] = 0xD9.toByte()
        val dataLen = len - 4
        p[2] = (dataLen and 0xff).toByte()
        p[3] = ((dataLen shr 8) and 0xff).toByte()
        return p
    }

    /**
     * With align 1 the padding is always empty, so compressed entries are never padded; stored .so
     * files get 4096 and other stored entries get 4.
     */
    private fun alignOf(e: Entry): Int = when {
        e.method != 0 -> 1
        e.name.endsWith(".so") -> 4096
        else -> 4
    }

    /**
     * On any exception out is deleted and the exception is rethrown; the unsigned temporary file
     * is deleted in every case.
     */
    fun build(
        original: File,
        additions: List<Addition>,
        out: File,
        key: SigningKey,
        progress: (Double) -> Unit = {},
        cancel: () -> Boolean = { false },
    ) {
        // A single bad name stops the build before anything is written.
        for (a in additions) {
            val n = a.name
            val bad = !n.startsWith("assets/Data/") ||
                n.split('/').any { it == ".." || it == "." } ||
                '\\' in n || n.any { it < ' ' }
            if (bad) throw InstallException("Недопустимое имя файла для APK: $n")
        }

        // The temporary file sits next to out, e.g. app.apk.unsigned.
        val unsigned = File(out.parentFile, out.name + ".unsigned")
        try {
            writeUnsigned(original, additions, unsigned, progress, cancel)

            val signer = ApkSigner.SignerConfig.Builder(
                "modmanager", key.privateKey, listOf(key.certificate),
            ).build()
            if (out.exists()) out.delete()
            // apksig writes out with a v1 JAR signature and v2 and v3 signing blocks, using the
            // single certificate from key.
            ApkSigner.Builder(listOf(signer))
                .setInputApk(unsigned)
                .setOutputApk(out)
                .setV1SigningEnabled(true)
                .setV2SigningEnabled(true)
                .setV3SigningEnabled(true)
                .setCreatedBy("WelnoVex ModManager")
                .build()
                .sign()
        } catch (e: Exception) {
            out.delete()
            throw e
        } finally {
            unsigned.delete()
        }
    }

    /**
     * Original entries whose name is also added are dropped, so an addition replaces the file at
     * that path. Copied files come before copied directories, and the additions follow.
     */
    private fun writeUnsigned(
        original: File,
        additions: List<Addition>,
        dest: File,
        progress: (Double) -> Unit,
        cancel: () -> Boolean,
    ) {
        val addedNames = additions.map { it.name }.toSet()
        RandomAccessFile(original, "r").use { f ->
            val kept = readEntries(f)
                .filter { !isSignatureFile(it.name) && it.name !in addedNames }
            val files = kept.filter { !it.name.endsWith("/") }
            val dirs = kept.filter { it.name.endsWith("/") }
            // The +1 keeps the ratio defined when no files are copied; during copying progress is
            // capped at 0.95.
            val totalCopy = files.sumOf { it.csize } + 1L
            var done = 0L

            BufferedOutputStream(FileOutputStream(dest), 65536).use { fileOut ->
                val p = Counting(fileOut)
                val buf = ByteArray(65536)
                val central = ArrayList<Entry>()

                for (e in files + dirs) {
                    if (cancel()) throw Cancelled()
                    f.seek(e.offset)
                    val hdr = ByteArray(30)
                    f.readFully(hdr)
                    val h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN)
                    if (h.getInt(0) != LOCAL_SIG) {
                        throw InstallException("Заголовок файла в APK повреждён: ${e.name}")
                    }
                    // The data start comes from this local header's own name and extra lengths,
                    // which may differ from the central ones, so the old extra field is skipped.
                    val dataOffset = e.offset + 30 + (h.getShort(26).toInt() and 0xffff) + (h.getShort(28).toInt() and 0xffff)
                    val nameBytes = e.name.toByteArray(Charsets.UTF_8)
                    // Padding depends on where this header lands, so it is computed from the
                    // current position before the header is written.
                    val pad = padding(p.pos, nameBytes.size, alignOf(e))
                    e.newOffset = p.pos
                    // Бит 11: UTF-8 encoding
                    // Устанавливаем 0x800 (UTF-8), но очищаем 0x08 (Data Descriptor)
                    val flagsOut = (e.flags and 0x08.inv()) or 0x800
                    // CRC and sizes come from the central directory, so no trailing descriptor is
                    // needed; only csize bytes of data are copied.
                    p.le32(LOCAL_SIG.toLong()); p.le16(20); p.le16(flagsOut); p.le16(e.method)
                    p.le16(e.time); p.le16(e.date); p.le32(e.crc); p.le32(e.csize); p.le32(e.usize)
                    p.le16(nameBytes.size); p.le16(pad.size)
                    p.write(nameBytes); p.write(pad)

                    f.seek(dataOffset)
                    var remaining = e.csize
                    // A read that hits end of file before csize bytes have been copied means the
                    // APK is truncated.
                    while (remaining > 0) {
                        val n = f.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
                        if (n < 0) throw InstallException("APK обрезан: ${e.name}")
                        p.write(buf, 0, n)
                        remaining -= n
                        done += n
                    }
                    central += e
                    progress(minOf(0.95, done.toDouble() / totalCopy))
                }

                val added = ArrayList<Entry>()
                for (a in additions) {
                    if (cancel()) throw Cancelled()
                    // Raw (nowrap) deflate produces the stream format that ZIP method 8 stores.
                    val raw = a.open().use { it.readBytes() }
                    val crc = CRC32().run { update(raw); value }
                    val def = Deflater(Deflater.DEFAULT_COMPRESSION, true)
                    val compressed = try {
                        def.setInput(raw); def.finish()
                        val o = ByteArray(raw.size + 64)
                        o.copyOf(def.deflate(o))
                    } finally {
                        def.end()
                    }
                    // If the output reaches or exceeds the raw size, which includes filling the
                    // raw.size + 64 buffer, the raw bytes are stored instead.
                    val asStored = compressed.size >= raw.size
                    val payload = if (asStored) raw else compressed
                    val name = a.name.toByteArray(Charsets.UTF_8)
                    val method = if (asStored) 0 else 8
                    // Несжатые данные выравниваются по 4 байта
                    val align = if (asStored) 4 else 1
                    
                    val pad = padding(p.pos, name.size, align)
                    // 2048 is the same 0x800 UTF-8 flag. The offset argument is unused because the
                    // central directory records newOffset.
                    val e = Entry(a.name, 2048, method, 0, 33, crc, payload.size.toLong(), raw.size.toLong(), 0, 0, 0)
                    e.newOffset = p.pos
                    p.le32(LOCAL_SIG.toLong()); p.le16(20); p.le16(2048); p.le16(method); p.le16(0); p.le16(33)
                    p.le32(crc); p.le32(payload.size.toLong()); p.le32(raw.size.toLong())
                    p.le16(name.size); p.le16(pad.size); p.write(name); p.write(pad); p.write(payload)
                    added += e
                }

                val cdStart = p.pos
                // Central records follow the same order as the data, each with an empty extra
                // field and comment.
                for (e in central + added) {
                    val name = e.name.toByteArray(Charsets.UTF_8)
                    // Entry does not override equals, so this is an identity check that is true
                    // only for the appended entries.
                    val fileAdded = e in added
                    p.le32(CENTRAL_SIG.toLong())
                    p.le16(0x0314)
                    p.le16(20)
                    p.le16(if (fileAdded) 2048 else (e.flags and 0x08.inv()) or 0x800)
                    p.le16(e.method); p.le16(e.time); p.le16(e.date)
                    p.le32(e.crc); p.le32(e.csize); p.le32(e.usize)
                    p.le16(name.size); p.le16(0); p.le16(0); p.le16(0)
                    p.le16(e.internalAttr)
                    p.le32(if (fileAdded) 0x81A40000L else e.externalAttr)
                    p.le32(e.newOffset)
                    p.write(name)
                }
                val cdSize = p.pos - cdStart
                val total = central.size + added.size
                // readEntries treats 0xffff as a ZIP64 marker, so at most 0xfffe entries are
                // allowed; if this throws, build deletes the partial file.
                if (total > 0xfffe) throw InstallException("В APK слишком много файлов.")
                // Single-disk end record: both disk numbers are 0, and the counts for this disk
                // and in total are equal.
                p.le32(END_SIG.toLong()); p.le16(0); p.le16(0); p.le16(total); p.le16(total)
                p.le32(cdSize); p.le32(cdStart); p.le16(0)
            }
        }
        // Signing is done later by build, so progress from this method stops at 0.97.
        progress(0.97)
    }
}
