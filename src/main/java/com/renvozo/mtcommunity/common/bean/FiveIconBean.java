package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * An icon of the five-icon pop-up list; the pop-up helper only keeps and clears the list.
 */
public class FiveIconBean extends BaseBean {
}
