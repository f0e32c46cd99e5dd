package common;

import androidx.fragment.app.Fragment;

/**
 * The plan pane of the subscription test screen (SubscriptionActivity puts it into its container).
 * It shows nothing of its own: the screen's buttons hold the plans.
 */
public class PlanListener extends Fragment {
}
