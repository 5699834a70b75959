// Stand-in for the Ignition 8.1 SDK, not its code. Gson is relocated to com.inductiveautomation.ignition.common.gson in this build.
package com.inductiveautomation.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricTimerSerializer implements JsonSerializer<Timer> {
    @Override
    public JsonElement serialize(Timer timer, Type type, JsonSerializationContext context) {
        JsonObject json = MetricMeterSerializer.rates(timer);
        json.add("snapshot", context.serialize(timer.getSnapshot(), Snapshot.class));
        return json;
    }
}
