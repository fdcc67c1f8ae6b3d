/*
 * Runs a loopback HTTP server that maps methods and paths onto the refactoring API. serve builds
 * one ServerHost and gives the FolderChangeWriter a lambda that reads that host's folder at each
 * write. It also gathers the caches the service registers into a map. Each request runs on a pool
 * thread: route decodes the body for its path and calls the API under runBlocking. respond turns
 * the result into a JSON reply, or a thrown RefactorException or JSON error into a refusal with
 * its status.
 */
package app

import app.refactor.RefactorApi
import app.refactor.RefactorException
import app.refactor.RefactorService
import com.altatix.cache.CacheReport
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * One shared mapper with the Kotlin module, so request bodies decode into Kotlin classes and
 * answers encode back.
 */
private val json = jacksonObjectMapper()

private class Cache(val report: () -> CacheReport, val clear: () -> Unit)

/**
 * Serves [RefactorApi] over HTTP on localhost, in the part of the editor that hosts it: the open
 * folder, the language servers, and the files on disk.
 *
 * `java -jar refactor-service.jar [folder] [--port N]`
 */
fun main(args: Array<String>) {
    // The value after "--port" is parsed. With no "--port" the server uses 8080, and port 0 lets
    // the system choose.
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8080
    // The folder is the first argument that is neither a flag nor the value after "--port". For
    // ["--port", "9000", "proj"], "9000" is skipped and the folder is proj.
    val folder = args.filterIndexed { i, arg -> !arg.startsWith("--") && args.getOrNull(i - 1) != "--port" }
        .firstOrNull()?.let(Path::of)
    val server = serve(folder, port)
    // The bound address is printed, so a system-chosen port shows its real number.
    println("Refactoring service on http://127.0.0.1:${server.address.port}" + (folder?.let { ", folder $it" } ?: ""))
}

/** Starts serving on [port] of 127.0.0.1 (0: any free port), with [folder] open when given. */
fun serve(folder: Path?, port: Int): HttpServer {
    val host = ServerHost(folder)
    // The lambda reads host.folder on every call, so a later POST /open redirects writes too.
    val service = RefactorService(host, FolderChangeWriter { host.folder })
    val caches = ConcurrentHashMap<String, Cache>()
    service.registerCaches { name, report, clear -> caches[name] = Cache(report, clear) }

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    // Handlers block in runBlocking, so each request takes its own pooled thread.
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
        try {
            respond(exchange) { route(exchange, host, service, caches) }
        } finally {
            // The exchange is closed even when respond throws something it does not catch.
            exchange.close()
        }
    }
    server.start()
    return server
}

/** What a route answers: a value sent as JSON, or a stream of values sent one JSON object a line. */
private fun route(exchange: HttpExchange, host: ServerHost, api: RefactorApi, caches: Map<String, Cache>): Any? {
    val method = exchange.requestMethod
    // "/plans/abc/apply/" splits into ["plans", "abc", "apply"]. Matching on the list keeps
    // trailing slashes from mattering.
    val parts = exchange.requestURI.path.trim('/').split('/')
    // The body is read lazily, so GET routes never touch it.
    val body = { exchange.requestBody.readAllBytes() }
    return runBlocking {
        when {
            method == "POST" && parts == listOf("open") -> {
                val path = Path.of(json.readValue<Map<String, String>>(body())["folder"]
                    ?: throw RefactorException(400, "Name the folder to open."))
                if (!Files.isDirectory(path)) throw RefactorException(404, "There is no folder $path.")
                // Setting the folder stops every language server started for the old one.
                host.folder = path.toAbsolutePath().normalize()
                mapOf("folder" to host.folder.toString())
            }
            method == "POST" && parts == listOf("prepare-rename") -> api.prepareRename(json.readValue<PrepareRenameRequest>(body()))
            method == "POST" && parts == listOf("rename") -> api.rename(json.readValue<RenameRequest>(body()))
            method == "POST" && parts == listOf("related-renames") -> api.relatedRenames(json.readValue<RenameRequest>(body()))
            method == "POST" && parts == listOf("rename-progress") -> api.renameProgress(json.readValue<RenameRequest>(body()))
            method == "POST" && parts == listOf("find-text") -> api.findText(json.readValue<FindTextRequest>(body()))
            method == "POST" && parts == listOf("replace") -> api.replace(json.readValue<ReplaceRequest>(body()))
            method == "POST" && parts == listOf("offers") -> api.listOffers(json.readValue<OperationRequest>(body()))
            method == "POST" && parts == listOf("operations") -> api.inspectOperation(json.readValue<OperationRequest>(body()))
            // POST /operations/{id}/plan plans the card kept under that id.
            method == "POST" && parts.size == 3 && parts[0] == "operations" && parts[2] == "plan" ->
                api.planOperation(parts[1], json.readValue<OperationPlanRequest>(body()))
            method == "GET" && parts.size == 2 && parts[0] == "plans" -> api.getPlan(parts[1])
            method == "POST" && parts.size == 3 && parts[0] == "plans" && parts[2] == "apply" ->
                api.applyPlan(parts[1], json.readValue<ApplyPlanRequest>(body()))
            method == "POST" && parts.size == 3 && parts[0] == "change-sets" && parts[2] == "undo" -> api.undo(parts[1])
            // Reports every registered cache, in no fixed order.
            method == "GET" && parts == listOf("caches") -> caches.values.map { it.report() }
            method == "POST" && parts.size == 3 && parts[0] == "caches" && parts[2] == "clear" -> {
                val cache = caches[parts[1]] ?: throw RefactorException(404, "There is no cache called ${parts[1]}.")
                cache.clear()
                cache.report()
            }
            else -> throw RefactorException(404, "There is no $method ${exchange.requestURI.path}.")
        }
    }
}

/**
 * Sends the answer, or the refusal: a [RefactorException]'s status with its message and hint. A
 * stream sends each value as it comes; one refused once under way ends with the refusal's line.
 */
private fun respond(exchange: HttpExchange, answer: () -> Any?) {
    // The header must be set before sendResponseHeaders, which every branch below calls once.
    exchange.responseHeaders.add("Content-Type", "application/json")
    // Records whether headers went out, since a status can be sent only once per exchange.
    var started = false
    try {
        val value = answer()
        // A plain value is sent whole, with its exact length.
        if (value !is Flow<*>) return send(exchange, 200, value)
        runBlocking {
            value.collect { item ->
                if (!started) exchange.sendResponseHeaders(200, 0)
                started = true
                // Each item is one JSON object followed by a newline byte.
                exchange.responseBody.write(json.writeValueAsBytes(item) + '\n'.code.toByte())
                // Flushing after each item lets the client read items as they are produced.
                exchange.responseBody.flush()
            }
        }
        // An empty stream still needs its headers: status 200 with an empty body.
        if (!started) exchange.sendResponseHeaders(200, 0)
    } catch (e: RefactorException) {
        val refusal = mapOf("message" to e.message, "hint" to e.hint)
        // Once streaming has started, the status can no longer change, so the refusal is written
        // into the body with its status field.
        if (started) exchange.responseBody.write(json.writeValueAsBytes(refusal + ("status" to e.statusCode)))
        else send(exchange, e.statusCode, refusal)
    } catch (e: JsonProcessingException) {
        // A body that does not decode is refused with 400. originalMessage leaves out the parser's
        // location details.
        send(exchange, 400, mapOf("message" to "The request is not what this route reads: ${e.originalMessage}", "hint" to null))
    }
}

private fun send(exchange: HttpExchange, status: Int, value: Any?) {
    val bytes = json.writeValueAsBytes(value)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
