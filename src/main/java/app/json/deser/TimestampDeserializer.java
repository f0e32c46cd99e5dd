/*
 * Reads a date through the inherited parseDate and wraps its millisecond time in a
 * java.sql.Timestamp, which drops any other Date state.
 */
package app.json.deser;

import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.JsonParser;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.DeserializationContext;

import java.io.IOException;
import java.sql.Timestamp;

public class TimestampDeserializer extends ScalarDeserializer<Timestamp>
{
    public TimestampDeserializer() { super(Timestamp.class); }

    @Override
    public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        java.util.Date d = parseDate(p, ctxt);
        return new Timestamp(d.getTime());
    }
}
