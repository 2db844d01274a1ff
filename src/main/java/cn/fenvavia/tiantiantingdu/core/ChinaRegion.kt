/*
 * Serves the cascading province, city and district choices of an address form from one fixed
 * nested map. Callers read provinces, pass the chosen one to cities, then pass both to districts.
 * A name not in the map gives an empty list, never an error.
 */
package cn.fenvavia.tiantiantingdu.core

/** 收货地址的省 / 市 / 区县三级数据（常用地区）。 */
object ChinaRegion {
    /**
     * Linked maps keep the order written here, so every list comes out in that order; for example,
     * cities of 广东省 gives 广州市 then 深圳市.
     */
    private val data: Map<String, Map<String, List<String>>> = linkedMapOf(
        "北京市" to linkedMapOf(
            "北京市" to listOf("东城区", "西城区", "朝阳区", "海淀区", "丰台区", "通州区"),
        ),
        "上海市" to linkedMapOf(
            "上海市" to listOf("黄浦区", "徐汇区", "静安区", "浦东新区", "闵行区"),
        ),
        "广东省" to linkedMapOf(
            "广州市" to listOf("越秀区", "天河区", "海珠区", "白云区", "番禺区"),
            "深圳市" to listOf("福田区", "罗湖区", "南山区", "宝安区", "龙岗区"),
        ),
        "浙江省" to linkedMapOf(
            "杭州市" to listOf("上城区", "拱墅区", "西湖区", "滨江区", "余杭区"),
            "宁波市" to listOf("海曙区", "江北区", "鄞州区"),
        ),
        "江苏省" to linkedMapOf(
            "南京市" to listOf("玄武区", "秦淮区", "鼓楼区", "建邺区"),
            "苏州市" to listOf("姑苏区", "吴中区", "相城区", "工业园区"),
        ),
        "四川省" to linkedMapOf(
            "成都市" to listOf("锦江区", "青羊区", "金牛区", "武侯区", "成华区"),
        ),
    )

    val provinces: List<String> = data.keys.toList()

    /** 省下的城市；未知省份为空列表。 */
    fun cities(province: String): List<String> = data[province]?.keys?.toList().orEmpty()

    /** 城市下的区县；未知省市为空列表。 */
    fun districts(province: String, city: String): List<String> = data[province]?.get(city).orEmpty()
}
