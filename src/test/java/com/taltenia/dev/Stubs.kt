package com.taltenia.dev

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections

/**
 * Starts the stand-ins of stubs/ once per test JVM (python3 stubs/…py --port N, waiting for
 * "ready") and points the app at them: dev.ai.base for the AI stand-in, a trust store for the
 * account stand-in's self-signed https. Property values carry the state, as Robolectric may load
 * this object in more than one class loader.
 */
object Stubs {
    /** Lines the account stand-in printed (its reset OTPs among them). */
    val accountOut: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun start(script: String, vararg args: String, out: MutableList<String>? = null): Int {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val r = p.inputStream.bufferedReader()
        while (true) {
            val line = r.readLine() ?: error("$script stopped before it was ready")
            if (line.trim() == "ready") break
        }
        Thread { r.lineSequence().forEach { out?.add(it) } }.apply { isDaemon = true }.start()
        return port
    }

    /** Base address of the AI stand-in; AiClient routes there. */
    @Synchronized fun ai(): String = System.getProperty("dev.ai.base") ?: run {
        "http://127.0.0.1:${start("ai_stub.py")}".also { System.setProperty("dev.ai.base", it) }
    }

    /** The account stand-in's api.php address, for store.authServer. */
    @Synchronized fun account(): String = System.getProperty("dev.test.account") ?: run {
        val dir: File = Files.createTempDirectory("account").toFile()
        val port = start("account_stub.py", "--dir", dir.path, out = accountOut)
        System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        "https://127.0.0.1:$port/api.php".also { System.setProperty("dev.test.account", it) }
    }
}
