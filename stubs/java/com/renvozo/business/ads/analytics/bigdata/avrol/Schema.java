/*
 * Stand-in for the ad SDK's shaded Avro Schema (its Avro copy is not in the tree and not served
 * under this name): the type that app.schema's providers hand out. Nothing reads a schema's parts.
 */
package com.renvozo.business.ads.analytics.bigdata.avrol;

public abstract class Schema {
}
