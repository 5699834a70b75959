// Stand-in for the Ignition 8.1 SDK, not its code. Gson is relocated to com.inductiveautomation.ignition.common.gson in this build.
package com.inductiveautomation.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Counter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricCounterSerializer implements JsonSerializer<Counter> {
    @Override
    public JsonElement serialize(Counter counter, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("count", counter.getCount());
        return json;
    }
}
