// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.common.BundleUtil;

import org.apache.wicket.model.IModel;

/** The bundle text for a key, or the key itself where no bundle holds it. */
public class LenientResourceModel implements IModel<String> {
    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        String text = BundleUtil.get().getString(key);
        return text != null ? text : key;
    }
}
