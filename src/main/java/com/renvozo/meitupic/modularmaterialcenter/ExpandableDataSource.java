package com.renvozo.meitupic.modularmaterialcenter;

/**
 * 对于可扩展的列表的数据模型
 */
public interface ExpandableDataSource<GroupEntity, ChildEntity, SubChildEntity> {
    /**
     * @return 每一组中Child的数量
     */
    int getChildrenCount(int groupPosition);

    /**
     * @return 返回所有组的数量
     */
    int getGroupCount();
    /**
     * 通过Group位置获取分组对象
     *
     * @param groupPosition 分组位置
     * @return 分组模型
     */
    GroupEntity getGroup(int groupPosition);

    /**
     * 通过位置组和子项位置获取子项
     *
     * @param groupPosition 分组位置
     * @param childPosition 分组中内容项位置
     * @return 子项模型
     */
    ChildEntity getChild(int groupPosition, int childPosition);

    //第三层数据
    SubChildEntity getSubChild(int groupPosition, int childPosition);

}
