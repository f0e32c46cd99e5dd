package app.data.callback;

import org.json.JSONObject;

/**
 * json 配置中不同字段的解析，例如路径/id 等
 */
public interface JsonFieldResolver {

    /**
     * 根据 field 字段获取文件路径
     *
     * @param itemId        素材 id
     * @param field         元素参数
     * @param valueObject   元素json 配置
     * @param currentFilePath       当前元素所属文件路径
     * @return              最终拼接的文件路径
     */
    String resolveField(String itemId, String field, JSONObject valueObject, String currentFilePath);
}
