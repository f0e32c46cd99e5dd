package com.renvozo.mtcommunity.common.bean;

/**
 * A row of a followers or following list: the user with the friendship status toward the viewer.
 */
public class FollowBean extends UserBean {
}
