/*
 * Single-method contract for any object that can report its schema.
 */
package app.schema;

import com.renvozo.business.ads.analytics.bigdata.avrol.Schema;

public interface SchemaProvider {
    Schema getSchema();
}
