// Stand-in for the Ignition 8.1 SDK, not its code. Gson is relocated to com.inductiveautomation.ignition.common.gson in this build.
package com.inductiveautomation.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Metered;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricMeterSerializer implements JsonSerializer<Metered> {
    @Override
    public JsonElement serialize(Metered meter, Type type, JsonSerializationContext context) {
        return rates(meter);
    }

    /** The count and the rates per second of a meter or timer. */
    static JsonObject rates(Metered meter) {
        JsonObject json = new JsonObject();
        json.addProperty("count", meter.getCount());
        json.addProperty("meanRate", meter.getMeanRate());
        json.addProperty("oneMinuteRate", meter.getOneMinuteRate());
        json.addProperty("fiveMinuteRate", meter.getFiveMinuteRate());
        json.addProperty("fifteenMinuteRate", meter.getFifteenMinuteRate());
        return json;
    }
}
