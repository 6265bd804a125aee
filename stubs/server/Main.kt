// Stand-in for Blackbird's self-hosted server: runs it on its own (not the real server).
package stubs.server

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("port")?.toIntOrNull() ?: 8080
    val server = StubServer(System.getProperty("seed") ?: "stubs/seed.json")
    server.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Blackbird stand-in server")
    println("HTTP:      ${server.baseUrl}")
    println("WebSocket: ${server.wsUrl}")
    Thread.currentThread().join()
}
