// The backend stand-in's bookshelf, shop and word-book endpoints: the books a user put on the shelf, the goods
// on sale under each saleable role, and the words a user collected, paged.
package backend

import com.google.gson.JsonElement

object ShelfApi : Api {
    override fun register(backend: Backend) = with(backend) {
        val store = store
        route("/book/GetBookShelfPages") { call ->
            val user = call.user()
            val type = call.body.getAsJsonObject("item")?.get("e_book_shelf_type")?.asInt ?: 1
            // Newest on the shelf first.
            val books = store.table("book_shelf")
                .filter { it["user_guid"] == user["guid"] && shelfType(it) == type }
                .asReversed()
                .mapNotNull { shelf -> store.find("books") { it["guid"] == shelf["fk_book__guid"] } }
            page(books, call.param("PageIndex")?.toIntOrNull(), call.param("PageSize")?.toIntOrNull())
        }
        route("/book/AddToBookShelf") { call ->
            val user = call.user()
            val bookGuid = call.require("fk_book__guid")
            store.find("books") { it["guid"] == bookGuid } ?: throw Fail("书籍不存在")
            val type = call.param("e_book_shelf_type")?.toIntOrNull() ?: 1
            val shelf = store.table("book_shelf")
            if (shelf.any { it["user_guid"] == user["guid"] && it["fk_book__guid"] == bookGuid && shelfType(it) == type }) {
                throw Fail("已在书架中")
            }
            shelf.add(mutableMapOf("user_guid" to user["guid"], "fk_book__guid" to bookGuid, "e_book_shelf_type" to type, "time_create" to store.now()))
            null
        }
        route("/book/DelToBookShelf") { call ->
            val user = call.user()
            val guids = strings(call.body.get("del_bookshelf_list"))
            if (guids.isEmpty()) throw Fail("请选择要删除的书籍")
            store.table("book_shelf").removeAll { it["user_guid"] == user["guid"] && it["fk_book__guid"] in guids }
            null
        }
        route("/goods/GetList") { call ->
            val role = call.param("role_guid")
            if (role != null && store.find("roles") { it["guid"] == role && it["saleable"] == true } == null) throw Fail("该身份已下架")
            store.table("goods").filter { role == null || it["role_guid"] == role }.map { it - "role_guid" }
        }
        route("/word_book_word/GetWordsPages") { call ->
            val user = call.user()
            // Newest collected first.
            val words = store.table("word_book_words").filter { it["user_guid"] == user["guid"] }.asReversed().map { word ->
                val detail = store.find("book_unit_word_details") { it["id"] == word["fk_book_unit_word_detail__id"] }
                mapOf(
                    "id" to word["id"], "guid" to word["guid"],
                    "book_unit_word_detail" to detail?.let { mapOf("guid" to it["guid"], "name" to it["name"], "translation" to it["translation"]) },
                )
            }
            page(words, call.param("PageIndex")?.toIntOrNull() ?: 1, call.param("PageSize")?.toIntOrNull() ?: 10)
        }
        route("/word_book_word/CollectWord") { call ->
            val user = call.user()
            val detailId = call.require("fk_book_unit_word_detail__id").toDouble().toLong()
            store.find("book_unit_word_details") { (it["id"] as Number).toLong() == detailId } ?: throw Fail("单词不存在")
            val words = store.table("word_book_words")
            // Collecting a collected word takes it out again (word learning's star calls this both ways).
            if (!words.removeIf { it["user_guid"] == user["guid"] && it["fk_book_unit_word_detail__id"] == detailId }) {
                words.add(mutableMapOf(
                    "id" to store.nextId("word_book_words"), "guid" to store.newGuid(), "user_guid" to user["guid"],
                    "fk_book_unit_word_detail__id" to detailId, "time_create" to store.now(),
                ))
            }
            null
        }
        route("/word_book_word/Del") { call ->
            val user = call.user()
            val ids = call.require("ids").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            store.table("word_book_words").removeAll { it["user_guid"] == user["guid"] && (it["guid"] in ids || it["id"].toString() in ids) }
            null
        }
    }

    /** One page of [rows] (all of them without a page size), with the paging fields the app reads. */
    private fun page(rows: List<Any>, index: Int?, size: Int?): Map<String, Any?> {
        val pageSize = size?.takeIf { it > 0 } ?: rows.size.coerceAtLeast(1)
        val pageIndex = (index ?: 1).coerceAtLeast(1)
        return mapOf(
            "Data" to rows.drop((pageIndex - 1) * pageSize).take(pageSize),
            "TotalNum" to rows.size,
            "TotalPage" to (rows.size + pageSize - 1) / pageSize,
            "PageIndex" to pageIndex,
            "PageSize" to pageSize,
        )
    }

    /** A shelf row's type; rows added without one are on the default shelf (1). */
    private fun shelfType(row: Row): Int = (row["e_book_shelf_type"] as? Number)?.toInt() ?: 1

    private fun strings(element: JsonElement?): Set<String> =
        element?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { e -> !e.isJsonNull }?.asString }?.toSet() ?: emptySet()
}
