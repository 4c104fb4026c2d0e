package diagnostics

/** Reads this app's log as logcat holds it now. */
object LogcatReader {
    fun read(): String = try {
        val process = ProcessBuilder("logcat", "-d", "-v", "time", "--pid", android.os.Process.myPid().toString())
            .redirectErrorStream(true)
            .start()
        process.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        ""
    }
}
