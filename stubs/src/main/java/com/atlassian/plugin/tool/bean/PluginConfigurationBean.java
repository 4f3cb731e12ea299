// Stand-in for the plugin-info tool's configuration bean of a plugin JAR (see PluginInfoTool).
package com.atlassian.plugin.tool.bean;

import com.atlassian.plugin.tool.PluginArtifactDetails;

public class PluginConfigurationBean {
    private final PluginArtifactDetails details;

    public PluginConfigurationBean(PluginArtifactDetails details) {
        this.details = details;
    }

    public PluginInfo getPluginInfo() {
        return new PluginInfo();
    }

    /** "ONE", "TWO" or "THREE". */
    public String getPluginsVersion() {
        return details.getPluginsVersion().name().substring("PLUGINS_".length());
    }

    public class PluginInfo {
        public String getVersion() {
            return details.getVersion();
        }
    }
}
