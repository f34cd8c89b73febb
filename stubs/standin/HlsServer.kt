// Stand-in for the outside HLS stream servers that ChooseStreamActivity lists: a 48 s VOD stream
// (one media playlist and six packed-audio segments of silent ADTS AAC frames), made by code at
// start and served over HTTP on loopback at StandIns.hlsServer.
package standin


object HlsServer {

    private const val SEGMENTS = 6
    // AAC frames hold 1024 samples: at 48 kHz, 375 frames are 8 s.
    private const val FRAMES_PER_SEGMENT = 375

    /** The playlist's address, what the live studio screens take as video_url. */
    val playlist: String get() = StandIns.hlsServer.resolve("stream.m3u8").toString()

    /**
     * A raw AAC-LC data block that decodes to silence: one single channel element (tag 0, global
     * gain 0) whose ics_info has max_sfb 0, so it holds no sections, scale factors or spectral
     * data, then the END element (bits 111).
     */
    private val SILENT_MONO_BLOCK = byteArrayOf(0, 0, 0, 7)

    /** File name to content type and bytes. */
    private val files: Map<String, Pair<String, ByteArray>> by lazy {
        val frame = adtsFrame(SILENT_MONO_BLOCK)
        val segment = ByteArray(frame.size * FRAMES_PER_SEGMENT) { frame[it % frame.size] }
        val playlist = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:8\n#EXT-X-MEDIA-SEQUENCE:0\n")
            for (i in 0 until SEGMENTS) append("#EXTINF:8.0,\n$i.aac\n")
            append("#EXT-X-ENDLIST\n")
        }
        (0 until SEGMENTS).associate { "$it.aac" to ("audio/aac" to segment) } +
            ("stream.m3u8" to ("application/vnd.apple.mpegurl" to playlist.toByteArray()))
    }

    /** An ADTS header (MPEG-4, no CRC, AAC LC, 48 kHz, 1 channel) in front of [block]. */
    private fun adtsFrame(block: ByteArray): ByteArray {
        val length = 7 + block.size
        val header = intArrayOf(
            0xFF, 0xF1, (1 shl 6) or (3 shl 2), (1 shl 6) or (length shr 11),
            (length shr 3) and 0xFF, ((length and 7) shl 5) or 0x1F, 0xFC
        )
        return ByteArray(7) { header[it].toByte() } + block
    }

    fun start() {
        val server = StandIns.httpServer(StandIns.hlsServer) ?: return
        server.createContext("/") { exchange ->
            val file = files[exchange.requestURI.path.substringAfterLast('/')]
            if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", file.first)
                exchange.sendResponseHeaders(200, file.second.size.toLong())
                exchange.responseBody.write(file.second)
            }
            exchange.close()
        }
        server.start()
    }
}
