package response

/**
 * 提供实体ID的接口
 *
 */
interface Identifiable {
    /**
     * 返回实体ID
     */
    val id: Long
}
