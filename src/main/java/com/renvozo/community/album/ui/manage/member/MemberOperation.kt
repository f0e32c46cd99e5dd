package com.renvozo.community.album.ui.manage.member

import android.annotation.SuppressLint

/**
 * 用户对成员进行的操作
 *
 */
@SuppressLint("EnumClassName")
enum class MemberOperation {
    /**
     * 查看
     */
    VIEW,
    /**
     * 管理
     */
    MANAGE,
    /**
     * 删除
     */
    DELETE
}
