/*
 * A plain serializable holder: every field is public and stays null until set, and all values,
 * score and cost included, are kept as text.
 */
package entity;

import java.io.Serializable;
import java.util.Map;

/** One ad's analytics fields as the report pipeline copies them onto events. */
public class AnalyticsAdEntity implements Serializable {
    public String ad_position_id;
    public String ad_join_id;
    public String ad_network_id;
    public String sale_type;
    public String charge_type;
    public String ad_type;
    public String ad_id;
    public String ad_idea_id;
    public String ad_owner_id;
    public String ad_score;
    public String ad_cost;
    public String ad_entity_type;
    public String ad_algo_id;
    public String convert_target;
    public String page_id;
    public String page_type;
    public String event_id;
    public String event_type;
    /**
     * Extra event parameters as text pairs; null until set.
     */
    public Map<String, String> event_params;
}
