package adentity;

import entity.AnalyticsAdEntity;

/** Analytics fields of a feed or search ad, from its AllReportInfoBean. */
public class AllAnalyticsAdEntity extends AnalyticsAdEntity {
}
