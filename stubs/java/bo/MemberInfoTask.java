/*
 * Stand-in for the VIP membership service's member-info task (the membership/billing service is
 * not rebuilt here). It runs in a SequentialTaskFlow like any AbsTask and always answers that the
 * user is not a member; no cached membership exists either.
 */
package bo;

import com.renvozo.account.UserMemberInfo;
import com.renvozo.util.workflow.AbsTask;

public class MemberInfoTask extends AbsTask {

    private long subCategoryId = -1L;
    private UserMemberInfo memberInfo;

    /** Asks for the membership that unlocks the given material package on the next start. */
    public void fetchMemberInfo(long subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public UserMemberInfo getMemberInfo() {
        return memberInfo;
    }

    /** Whether a membership was cached by an earlier check: never, with no membership service. */
    public static boolean isCachedVip() {
        return false;
    }

    @Override
    public void onStart() {
        memberInfo = new UserMemberInfo(false);
        taskFinished();
    }

    @Override
    public void onStop(boolean bySuccess) {
    }
}
