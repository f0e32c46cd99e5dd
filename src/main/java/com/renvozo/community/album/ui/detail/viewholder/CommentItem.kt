package com.renvozo.community.album.ui.detail.viewholder

import com.renvozo.community.album.bean.CommentBean

/**
 * Comment item bean.
 */
class CommentItem(val comment: CommentBean)
