package cn.fenvavia.tiantiantingdu.core

/**
 * 服务端地址与协议页面地址。
 */
object AppConfig {
    /** 接口服务地址，ApiClient 的相对路径拼接在它之后。 */
    const val baseURL = "https://api.example"

    /** 用户协议页面。 */
    const val userAgreementURL = "https://member.example/useragreement"

    /** 隐私政策页面。 */
    const val privacyPolicyURL = "https://member.example/privacypolicy"
}
