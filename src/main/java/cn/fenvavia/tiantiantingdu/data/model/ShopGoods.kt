/*
 * Holds one shop goods record in which every field is nullable and defaults to null, and derives a
 * single image address from its two image fields.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ShopGoods(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val description: String? = null,
    val intro: String? = null,
    val describe: String? = null,
    val days: Int? = null,
    val stock: Int? = null,
    val sale_count: Int? = null,
    val price: Double? = null,
    val originalprice: Double? = null,
    val apple_product_id: String? = null,
    val apple_product_apple_id: String? = null,
    val image_url: String? = null,
    val image_url_filepath: String? = null,
    val fk_goods_category__guid: String? = null
) {
    /**
     * Tries the fields in order: a non-empty image_url_filepath wins, then a non-empty image_url,
     * else null. For example, a null filepath with url "a.png" gives "a.png".
     */
    val imageURL: String?
        get() = image_url_filepath?.takeIf { it.isNotEmpty() } ?: image_url?.takeIf { it.isNotEmpty() }
}
