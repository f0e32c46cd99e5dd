package friendship

/**
 * Rules on a user's friendship_status (0 none, 1 followed, 2 both, 3 follower).
 */
object FriendshipMapper {
    /** A user the current user does not follow yet, so a bulk follow may include it. */
    @JvmStatic
    fun isEligible(friendshipStatus: Int): Boolean = friendshipStatus == 0 || friendshipStatus == 3
}
