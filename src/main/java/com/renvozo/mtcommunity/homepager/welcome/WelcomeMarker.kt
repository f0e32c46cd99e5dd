package com.renvozo.mtcommunity.homepager.welcome

/**
 * 欢迎页的标记接口
 */
interface WelcomeMarker
