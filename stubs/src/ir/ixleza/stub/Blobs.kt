// Replacement backend server for tests and local runs; the real one can't be had.
// This file: the binary answers, made in memory: the wallet code image (PNG), the statement
// workbook (XLSX), the APK download (a ZIP) and the placeholder voice clips (MP3).
package ir.ixleza.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal object Blobs {
    /**
     * A 21x21-module code image with QR-style finder squares, drawn from a hash of [data]: it
     * identifies the wallet visually but is not a decodable QR symbol (no QR encoder here).
     */
    fun qrPng(data: String, scale: Int = 8): ByteArray {
        val n = 21
        val quiet = 4
        val blocks = (0..n * n / 256).map { MessageDigest.getInstance("SHA-256").digest("$data#$it".toByteArray()) }
        val bits = BooleanArray(n * n) { i -> (blocks[i / 256][(i % 256) / 8].toInt() shr (i % 8)) and 1 == 1 }
        fun finder(x: Int, y: Int): Boolean? {
            for ((fx, fy) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
                val dx = x - fx
                val dy = y - fy
                if (dx in -1..7 && dy in -1..7) {
                    if (dx !in 0..6 || dy !in 0..6) return false
                    val ring = minOf(dx, dy, 6 - dx, 6 - dy)
                    return ring != 1
                }
            }
            return null
        }
        val size = (n + 2 * quiet) * scale
        val img = BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY)
        for (py in 0 until size) for (px in 0 until size) {
            val x = px / scale - quiet
            val y = py / scale - quiet
            val dark = x in 0 until n && y in 0 until n && (finder(x, y) ?: bits[y * n + x])
            img.setRGB(px, py, if (dark) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun zip(build: ZipOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.build() } }.toByteArray()

    private fun ZipOutputStream.text(name: String, body: String) {
        putNextEntry(ZipEntry(name))
        write(body.toByteArray())
        closeEntry()
    }

    private fun xmlEsc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A one-sheet workbook (right-to-left); numbers stay numeric cells, everything else inline strings. */
    fun xlsx(rows: List<List<Any>>): ByteArray {
        val ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        val pkg = "http://schemas.openxmlformats.org/package/2006/relationships"
        val sheet = StringBuilder("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?><worksheet xmlns="$ns"><sheetViews><sheetView rightToLeft="1" workbookViewId="0"/></sheetViews><sheetData>""")
        rows.forEachIndexed { r, row ->
            sheet.append("<row r=\"${r + 1}\">")
            row.forEachIndexed { c, v ->
                val ref = "${'A' + c}${r + 1}"
                if (v is Number) sheet.append("<c r=\"$ref\"><v>$v</v></c>")
                else sheet.append("<c r=\"$ref\" t=\"inlineStr\"><is><t>${xmlEsc(v.toString())}</t></is></c>")
            }
            sheet.append("</row>")
        }
        sheet.append("</sheetData></worksheet>")
        return zip {
            text("[Content_Types].xml", """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"/><Override PartName="/xl/worksheets/sheet1.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/></Types>""")
            text("_rels/.rels", """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Relationships xmlns="$pkg"><Relationship Id="rId1" Type="$rel/officeDocument" Target="xl/workbook.xml"/></Relationships>""")
            text("xl/workbook.xml", """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><workbook xmlns="$ns" xmlns:r="$rel"><sheets><sheet name="Transactions" sheetId="1" r:id="rId1"/></sheets></workbook>""")
            text("xl/_rels/workbook.xml.rels", """<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Relationships xmlns="$pkg"><Relationship Id="rId1" Type="$rel/worksheet" Target="worksheets/sheet1.xml"/></Relationships>""")
            text("xl/worksheets/sheet1.xml", sheet.toString())
        }
    }

    /** The release download: a ZIP laid out like an APK, padded with a stored asset past 1 MB. */
    val apk: ByteArray by lazy {
        zip {
            text("AndroidManifest.xml", "<manifest package=\"ir.ixleza.wallet\" android:versionCode=\"140\" android:versionName=\"1.4.0\"/>\n")
            text("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: ixleza stub server\n")
            val pad = ByteArray(1_048_576).also { Random(140).nextBytes(it) }
            putNextEntry(ZipEntry("assets/release.bin").apply {
                method = ZipEntry.STORED
                size = pad.size.toLong()
                compressedSize = pad.size.toLong()
                crc = CRC32().apply { update(pad) }.value
            })
            write(pad)
            closeEntry()
        }
    }

    /** An ID3v2.3 tag naming the clip, then silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
    fun mp3(title: String): ByteArray {
        val text = byteArrayOf(0) + title.toByteArray(Charsets.ISO_8859_1)
        val frame = "TIT2".toByteArray() + int32(text.size) + byteArrayOf(0, 0) + text
        val tagSize = frame.size
        val header = "ID3".toByteArray() + byteArrayOf(3, 0, 0) +
            byteArrayOf((tagSize shr 21 and 0x7F).toByte(), (tagSize shr 14 and 0x7F).toByte(), (tagSize shr 7 and 0x7F).toByte(), (tagSize and 0x7F).toByte())
        val mpeg = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte() }
        return header + frame + (1..8).fold(ByteArray(0)) { acc, _ -> acc + mpeg }
    }

    private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
}
