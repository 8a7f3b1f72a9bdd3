// Stand-in for the tenant's REST backend (account, push tokens, tasks, SOS, fleet tracking, GIS and
// collector map definitions, resource downloads), which can't be had here. It serves every
// endpoint of network/*Api.kt and the resource downloads on the JDK's HTTP server, keeps what the
// app sends in memory, seeded from seed.json, and answers from that state.
package backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.tan

typealias Json = MutableMap<String, Any?>

/** A stored file: an attachment, a header image or a collector photo. */
class Resource(val fileName: String, val bytes: ByteArray)

/** One part of a multipart/form-data body. */
class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

/** One request, with its path split into segments (double slashes dropped). */
class Call(val method: String, val segments: List<String>, val query: Map<String, String>,
           val headers: Map<String, String>, val body: ByteArray) {
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

class Reply(val code: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

class BackendError(val code: Int, message: String) : Exception(message)

/** The in-memory state of the one tenant, built from seed.json. */
@Suppress("UNCHECKED_CAST")
class State(seed: Json) {
    val tenant = seed["Tenant"] as String
    val users = seed["Users"] as List<Json>
    val taskUsers = seed["TaskUsers"] as List<Json>
    val groups = seed["Groups"] as List<Json>
    val tagNames = seed["Tags"] as List<String>
    val tasks = seed["Tasks"] as MutableList<Json>
    val messageFormat = seed["MessageFormat"] as Json
    val dictionary = seed["MessageFormatDictionary"] as Json
    val vehicles = seed["Vehicles"] as List<Json>
    val gisCapabilities = seed["GisCapabilities"] as Json
    val collectorCapabilities = seed["CollectorCapabilities"] as Json
    val resources = (seed["Resources"] as List<Json>).associateTo(mutableMapOf()) {
        (it["Id"] as Long) to Resource(it["FileName"] as String, Base64.getDecoder().decode(it["Base64"] as String))
    }
    /** SOS patrols by guid: guid, start, finish, emergencies (by guid) and positions. */
    val patrols = linkedMapOf<String, Json>()
    /** SOS report messages by their numeric Id. */
    val messages = linkedMapOf<Long, Json>()
    /** Fleet tracking events (start 0, stop 1, position 2) per vehicle id. */
    val fleetEvents = mutableMapOf<Long, MutableList<Json>>()
    /** Push tokens per user email. */
    val pushTokens = mutableMapOf<String, MutableSet<String>>()
    private var lastId = maxId(seed)

    /** A new numeric id, above every id seeded or given before. */
    fun newId() = ++lastId

    private fun maxId(value: Any?): Long = when (value) {
        is Map<*, *> -> value.entries.maxOfOrNull { (key, v) -> if (key == "Id") v.toString().toLongOrNull() ?: 0L else maxId(v) } ?: 0L
        is List<*> -> value.maxOfOrNull { maxId(it) } ?: 0L
        else -> 0L
    }
}

class BackendServer private constructor(private val http: HttpServer, val state: State) {

    /** The base URL, e.g. http://127.0.0.1:40123/, for the `alpinepro.backend` setting. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    fun stop() {
        http.stop(0)
        (http.executor as ExecutorService).shutdownNow()
    }

    companion object {
        private val json = Moshi.Builder().build().adapter(Any::class.java)
        private const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss"

        /** Starts a server seeded from seed.json on a free port of 127.0.0.1. */
        @JvmStatic
        fun start(): BackendServer {
            val seedText = BackendServer::class.java.getResourceAsStream("/backend/seed.json")!!.reader().readText()
            @Suppress("UNCHECKED_CAST")
            val state = State(parse(seedText) as Json)
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
            val server = BackendServer(http, state)
            http.createContext("/") { server.exchange(it) }
            http.start()
            return server
        }

        /** Parses JSON into maps and lists; whole numbers become Long. */
        fun parse(text: String): Any? = normalise(json.fromJson(text))

        private fun normalise(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to normalise(it.value) }
            is List<*> -> value.mapTo(ArrayList()) { normalise(it) }
            is Double -> if (value % 1.0 == 0.0 && abs(value) < 1e15) value.toLong() else value
            else -> value
        }

        fun toJson(value: Any?): String = json.toJson(value)

        private fun now(): String = SimpleDateFormat(SERVER_DATE).format(Date())
    }

    private fun exchange(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            // A path that starts with "//" is read as an authority: its tenant is put back in front.
            val call = Call(
                exchange.requestMethod,
                ((uri.rawAuthority ?: "") + "/" + uri.rawPath).split("/").filter { it.isNotEmpty() }.map { decode(it) },
                (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) },
                exchange.requestHeaders.mapValues { it.value.first() },
                exchange.requestBody.readBytes()
            )
            synchronized(state) { route(call) }
        } catch (e: BackendError) {
            message(e.code, e.message ?: "")
        } catch (e: Exception) {
            message(400, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun decode(text: String) = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    private fun reply(value: Any?, code: Int = 200) = Reply(code, toJson(value).toByteArray())

    private fun message(code: Int, text: String) = reply(mapOf("Message" to text), code)

    // region routing

    private fun route(call: Call): Reply {
        val path = call.segments
        fun on(method: String, pattern: String): List<String>? {
            val parts = pattern.split("/")
            if (call.method != method || parts.size != path.size - 1) return null
            val values = mutableListOf<String>()
            parts.forEachIndexed { i, part ->
                if (part == "*") values.add(path[i + 1]) else if (!part.equals(path[i + 1], true)) return null
            }
            return values
        }
        if (call.method == "GET" && path.joinToString("/") == "data/map/static/cm_capabilities.json") {
            return reply(state.collectorCapabilities)
        }
        if (path.firstOrNull() != state.tenant) throw BackendError(404, "Unknown tenant or path")

        on("POST", "upload")?.let { return upload(call) }
        on("GET", "getmapdefinition")?.let { return mapDefinition(call) }
        on("GET", "mobile/Resource/Download/*")?.let { (id) -> return download(id) }

        val user = authenticate(call)
        val account = user.account
        on("GET", "mobile/Account/Info")?.let { return reply(account) }
        if (account["MobileAppEnabled"] != true) throw BackendError(403, "Mobile access disabled")

        on("POST", "mobile/pushnotification/sendtoken/*")?.let { (token) ->
            val tokens = state.pushTokens.getOrPut(user["Email"] as String) { linkedSetOf() }.apply { add(token) }
            return reply(mapOf("Tokens" to tokens.toList()))
        }
        on("DELETE", "mobile/pushnotification/deletetoken/*")?.let { (token) ->
            val tokens = state.pushTokens[user["Email"]]
            if (tokens?.remove(token) != true) throw BackendError(404, "Unknown token")
            return reply(mapOf("Tokens" to tokens.toList()))
        }

        on("POST", "mobile/task/create/v2")?.let { return saveTask(call, account, null) }
        on("POST", "mobile/task/update/v2")?.let {
            return saveTask(call, account, task(multipart(call).firstOrNull { it.name == "id" }?.text))
        }
        on("GET", "mobile/task/availableresponsibleusers")?.let { return reply(mapOf("List" to state.taskUsers)) }
        on("GET", "mobile/task/groups")?.let { return reply(mapOf("List" to state.groups.map { groupReply(it) })) }
        on("GET", "mobile/task/tags")?.let { return reply(mapOf("Tags" to popularTags())) }
        on("POST", "mobile/comment/create/*")?.let { (taskId) -> return addComment(call, account, task(taskId)) }
        on("PUT", "mobile/task/finish/*")?.let { (taskId) -> return finishTask(account, task(taskId)) }
        on("DELETE", "mobile/task/delete/*")?.let { (taskId) ->
            val task = task(taskId)
            state.tasks.remove(task)
            return reply(task)
        }
        on("POST", "mobile/task/search")?.let { return reply(mapOf("Tasks" to state.tasks)) }

        on("POST", "mobile/sos/send/positions")?.let { return storePositions(call, user) }
        on("GET", "mobile/sos/forwardmessage/*")?.let { (id) ->
            val message = sosMessage(id)
            message["Forwarded"] = true
            return reply(message)
        }
        on("GET", "mobile/sos/GetReProjectedCoordinates")?.let { return reproject(call) }
        on("GET", "mobile/sos/GetMessageFormat")?.let { return reply(state.messageFormat) }
        on("GET", "mobile/sos/GetMessageFormatDictionary")?.let { return reply(state.dictionary) }
        on("POST", "mobile/message/create")?.let {
            val id = state.newId()
            val message: Json = mutableMapOf("Id" to id, "CreatorText" to fullName(account), "Files" to mutableListOf<Long>())
            state.messages[id] = message
            return saveMessage(call, message)
        }
        on("PUT", "mobile/message/edit/*")?.let { (id) -> return saveMessage(call, sosMessage(id)) }

        on("GET", "mobile/tracking/vehicles")?.let { return reply(state.vehicles) }
        on("POST", "mobile/tracking/sendLightRequests")?.let { return storeFleetEvents(call) }

        throw BackendError(404, "No endpoint ${call.method} /${path.joinToString("/")}")
    }

    @Suppress("UNCHECKED_CAST")
    private val Json.account get() = this["Account"] as Json

    /** The user whose email and password the Basic header carries, else 401. */
    private fun authenticate(call: Call): Json {
        val credentials = call.header("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }.getOrNull() }
            ?: throw BackendError(401, "Unauthorized")
        return state.users.firstOrNull {
            credentials.substringBefore(":").equals(it["Email"] as String, true) && credentials.substringAfter(":") == it["Password"]
        } ?: throw BackendError(401, "Unauthorized")
    }

    private fun fullName(account: Json) = "${account["Firstname"]} ${account["Name"]}"

    // endregion

    // region files

    /** The parts of a multipart/form-data body, in order. */
    private fun multipart(call: Call): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(call.header("Content-Type") ?: "")?.groupValues?.get(1)
            ?: throw BackendError(400, "Not multipart/form-data")
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
        return String(call.body, Charsets.ISO_8859_1).split("--$boundary").drop(1)
            .filter { !it.startsWith("--") }
            .map { raw ->
                val part = raw.removePrefix("\r\n")
                val head = part.substringBefore("\r\n\r\n")
                val disposition = head.lines().first { it.startsWith("Content-Disposition", true) }
                Part(
                    Regex("\\bname=\"([^\"]*)\"").find(disposition)!!.groupValues[1],
                    Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                    part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                )
            }
    }

    /** Stores the file parts and returns their new ids. */
    private fun storeFiles(parts: List<Part>) = parts.filter { it.fileName != null }.map {
        val id = state.newId()
        state.resources[id] = Resource(it.fileName!!.substringAfterLast('/'), it.bytes)
        id
    }

    private fun contentType(fileName: String) = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"

    private fun download(id: String): Reply {
        val resource = state.resources[id.toLongOrNull()] ?: throw BackendError(404, "Unknown resource $id")
        return Reply(200, resource.bytes, contentType(resource.fileName))
    }

    /** Collector photo upload: stores the files and answers with their download URLs. */
    private fun upload(call: Call): Reply {
        val ids = storeFiles(multipart(call))
        if (ids.isEmpty()) throw BackendError(400, "No file")
        val host = "http://" + (call.header("Host") ?: "127.0.0.1")
        return reply(mapOf("status" to "ok", "files" to ids.map { mapOf("url" to "$host/${state.tenant}/mobile/Resource/Download/$it") }))
    }

    // endregion

    // region maps

    private fun mapDefinition(call: Call): Reply {
        val hash = call.query["userhash"]
        if (state.users.none { it.account["Userhash"] == hash }) throw BackendError(401, "Unknown user hash")
        return reply(state.gisCapabilities)
    }

    /** Web Mercator (EPSG:3857) coordinates of the given WGS84 position. */
    private fun reproject(call: Call): Reply {
        val longitude = call.query["longitude"]!!.toDouble()
        val latitude = call.query["latitude"]!!.toDouble()
        val elevation = call.query["elevation"]?.toDoubleOrNull() ?: 0.0
        val radius = 6378137.0
        val x = radius * longitude * PI / 180
        val y = radius * ln(tan(PI / 4 + latitude * PI / 360))
        return reply(mapOf("projection" to 3857L, "x" to x, "y" to y, "z" to elevation,
            "template" to String.format(Locale.ROOT, "X %.0f / Y %.0f / Z %.0f m", x, y, elevation)))
    }

    // endregion

    // region tasks

    private fun task(id: String?) = state.tasks.firstOrNull { it["Id"] == id } ?: throw BackendError(404, "Unknown task $id")

    private fun responsible(text: String?): Json? {
        val id = text?.substringAfter("_")?.toLongOrNull() ?: return null
        if (id == 0L) return null
        return if (text.startsWith("G_")) {
            val group = state.groups.firstOrNull { it["Id"] == id } ?: throw BackendError(400, "Unknown group $id")
            mutableMapOf("Id" to id, "Name" to group["Name"], "Type" to 1L)
        } else {
            val user = state.taskUsers.firstOrNull { it["Id"] == id } ?: throw BackendError(400, "Unknown user $id")
            mutableMapOf("Id" to id, "Name" to "${user["FirstName"]} ${user["LastName"]}", "Type" to 0L)
        }
    }

    /** Creation sends yyyy-MM-ddTHH:mm:ss or "null", an update dd.MM.yyyy.HH:mm or "". */
    private fun dueDate(text: String?): String? {
        if (text.isNullOrEmpty() || text == "null") return null
        val format = if (text.contains("T")) SERVER_DATE else "dd.MM.yyyy.HH:mm"
        return SimpleDateFormat(SERVER_DATE).format(SimpleDateFormat(format).apply { isLenient = false }.parse(text))
    }

    private fun history(task: Json, account: Json, type: Long) {
        @Suppress("UNCHECKED_CAST")
        (task.getOrPut("History") { mutableListOf<Json>() } as MutableList<Any?>)
            .add(mapOf("UserName" to fullName(account), "TimeStamp" to now(), "ActionType" to type))
    }

    @Suppress("UNCHECKED_CAST")
    private fun saveTask(call: Call, account: Json, existing: Json?): Reply {
        val parts = multipart(call)
        val text = parts.filter { it.fileName == null }.associate { it.name to it.text }
        val description = text["description"]
        if (description.isNullOrEmpty()) throw BackendError(400, "Description is empty")
        val task: Json = existing ?: mutableMapOf("Id" to state.newId().toString(), "CreationDate" to now(),
            "Creator" to fullName(account), "Comments" to mutableListOf<Json>(), "Files" to mutableListOf<Json>())
        val oldState = task["TaskState"]
        val oldResponsible = (task["ResponsibleModel"] as Json?)?.get("Id")
        task["Description"] = description
        task["ResponsibleModel"] = responsible(text["responsibleText"])
        task["Tags"] = text["tags"] ?: ""
        task["Lat"] = text["lat"]
        task["Lng"] = text["lng"]
        task["DueDate"] = dueDate(text["duedate"])
        task["Priority"] = text["priority"]?.toLong() ?: 1L
        task["TaskState"] = (text["taskState"] ?: text["state"])?.toLong() ?: 0L
        val files = task.getOrPut("Files") { mutableListOf<Json>() } as MutableList<Any?>
        storeFiles(parts).forEach { id ->
            val name = state.resources.getValue(id).fileName
            files.add(mapOf("Id" to id, "FileName" to name, "IsImage" to contentType(name).startsWith("image/")))
        }
        if (existing == null) {
            state.tasks.add(task)
            history(task, account, 1)
        } else {
            history(task, account, 2)
            if (task["TaskState"] == 1L && oldState != 1L) history(task, account, 4)
            if (task["TaskState"] != 1L && oldState == 1L) history(task, account, 5)
        }
        val newResponsible = (task["ResponsibleModel"] as Json?)?.get("Id")
        if (newResponsible != null && newResponsible != oldResponsible) history(task, account, 3)
        return reply(task)
    }

    private fun finishTask(account: Json, task: Json): Reply {
        task["TaskState"] = 1L
        task["DoneBy"] = mapOf("Id" to account["Id"], "Name" to fullName(account), "Type" to 0L)
        history(task, account, 4)
        return reply(task)
    }

    @Suppress("UNCHECKED_CAST")
    private fun addComment(call: Call, account: Json, task: Json): Reply {
        val body = parse(String(call.body, Charsets.UTF_8)) as Json
        val description = body["Description"] as String?
        if (description.isNullOrEmpty()) throw BackendError(400, "Comment is empty")
        val comment = mapOf("Id" to state.newId().toString(), "TaskId" to task["Id"], "Description" to description,
            "CreatorText" to fullName(account), "CreationDate" to now())
        (task.getOrPut("Comments") { mutableListOf<Json>() } as MutableList<Any?>).add(comment)
        return reply(comment)
    }

    /** The seeded tag names and every tag on a task, with the number of tasks carrying it. */
    private fun popularTags(): List<Map<String, Any>> {
        val tags = state.tasks.flatMap { (it["Tags"] as String).split(",") }.map { it.trim() }.filter { it.isNotEmpty() }
        return (state.tagNames + tags).distinct()
            .map { name -> mapOf("Count" to tags.count { it == name }.toLong(), "Name" to name) }
            .sortedByDescending { it["Count"] as Long }
    }

    @Suppress("UNCHECKED_CAST")
    private fun groupReply(group: Json) = group + ("Members" to (group["Members"] as List<Long>).map { id ->
        state.taskUsers.first { it["Id"] == id }
    })

    // endregion

    // region SOS

    /** Upserts each part's patrol and emergency by guid and adds the positions not yet held. */
    @Suppress("UNCHECKED_CAST")
    private fun storePositions(call: Call, user: Json): Reply {
        val touched = linkedSetOf<String>()
        for (part in parse(String(call.body, Charsets.UTF_8)) as List<Json>) {
            val sent = part["patrol"] as Json? ?: throw BackendError(400, "Part without patrol")
            val patrol = state.patrols.getOrPut(sent["guid"] as String) {
                mutableMapOf("guid" to sent["guid"], "user" to user["Email"], "emergencies" to linkedMapOf<String, Json>(),
                    "positions" to mutableListOf<Json>())
            }
            sent["start"]?.let { patrol["start"] = it }
            sent["finish"]?.let { patrol["finish"] = it }
            val emergency = (part["emergency"] as Json?)?.let { sentEmergency ->
                val emergencies = patrol["emergencies"] as MutableMap<String, Json>
                emergencies.getOrPut(sentEmergency["guid"] as String) { mutableMapOf("guid" to sentEmergency["guid"]) }.also {
                    sentEmergency["start"]?.let { start -> it["start"] = start }
                    sentEmergency["finish"]?.let { finish -> it["finish"] = finish }
                }
            }
            val positions = patrol["positions"] as MutableList<Json>
            for (position in part["Coordinates"] as List<Json>? ?: emptyList()) {
                if (position["emergency"] == true) position["emergencyGuid"] = emergency?.get("guid")
                if (positions.none { it["positionTime"] == position["positionTime"] && it["lat"] == position["lat"] && it["lng"] == position["lng"] }) {
                    positions.add(position)
                }
            }
            touched.add(sent["guid"] as String)
        }
        return reply(touched.map { mapOf("guid" to it, "positions" to (state.patrols.getValue(it)["positions"] as List<*>).size.toLong()) })
    }

    private fun sosMessage(id: String) = state.messages[id.toLongOrNull()] ?: throw BackendError(404, "Unknown message $id")

    /** Create and edit: description, position and new files; create also links the emergency. */
    @Suppress("UNCHECKED_CAST")
    private fun saveMessage(call: Call, message: Json): Reply {
        val parts = multipart(call)
        val text = parts.filter { it.fileName == null }.associate { it.name to it.text }
        message["Description"] = text["description"] ?: throw BackendError(400, "No description")
        text["emergencyGuid"]?.let { message["EmergencyGuid"] = it }
        message["Lat"] = text["lat"]?.toDoubleOrNull()
        message["Lon"] = text["lon"]?.toDoubleOrNull()
        (message["Files"] as MutableList<Long>).addAll(storeFiles(parts))
        return reply(message)
    }

    // endregion

    // region fleet

    /** Stores start, stop and position events per vehicle; a batch sent again is not doubled. */
    @Suppress("UNCHECKED_CAST")
    private fun storeFleetEvents(call: Call): Reply {
        val events = parse(String(call.body, Charsets.UTF_8)) as List<Json>
        for (event in events) {
            val stored = state.fleetEvents.getOrPut(event["vehicleId"] as Long) { mutableListOf() }
            if (event !in stored) stored.add(event)
        }
        return reply(state.fleetEvents.mapKeys { it.key.toString() }.mapValues { it.value.size.toLong() })
    }

    // endregion
}
