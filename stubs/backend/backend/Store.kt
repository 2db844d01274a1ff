// The backend stand-in's store: tables of rows (JSON objects), loaded from the seed files (stubs/backend/seed/*.json,
// one an area of the API) and changed by the endpoints; reset() reloads the seed.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

typealias Row = MutableMap<String, Any?>

class Store(private val seedDir: File) {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private var tables: MutableMap<String, MutableList<Row>> = load()

    private fun load(): MutableMap<String, MutableList<Row>> {
        val type = object : TypeToken<MutableMap<String, MutableList<MutableMap<String, Any?>>>>() {}.type
        val tables = HashMap<String, MutableList<Row>>()
        seedDir.listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { file ->
            gson.fromJson<MutableMap<String, MutableList<Row>>>(file.readText(), type).forEach { (name, rows) ->
                tables.getOrPut(name) { ArrayList() } += rows
            }
        }
        return tables
    }

    fun reset() {
        tables = load()
    }

    /** The rows of [name] (an empty table is made on first use). */
    fun table(name: String): MutableList<Row> = tables.getOrPut(name) { ArrayList() }

    fun find(name: String, predicate: (Row) -> Boolean): Row? = table(name).firstOrNull(predicate)

    /** A setting from the seed's `settings` table (rows of `name` and `value`). */
    fun setting(name: String): Any? = find("settings") { it["name"] == name }?.get("value")

    fun newGuid(): String = UUID.randomUUID().toString()

    /** A growing number for the tables' numeric ids. */
    fun nextId(name: String): Long = (table(name).maxOfOrNull { (it["id"] as? Number)?.toLong() ?: 0L } ?: 0L) + 1

    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** The user that [token] signs in, while the token is live. */
    fun userOfToken(token: String?): Row? {
        val session = find("tokens") { it["token"] == token && token != null } ?: return null
        return find("users") { it["guid"] == session["user_guid"] }
    }
}
