// Stand-in for the Ignition 8.1 SDK, not its code. Gson is relocated to com.inductiveautomation.ignition.common.gson in this build.
package com.inductiveautomation.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Gauge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricGaugeSerializer implements JsonSerializer<Gauge<?>> {
    @Override
    public JsonElement serialize(Gauge<?> gauge, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("value", context.serialize(gauge.getValue()));
        return json;
    }
}
