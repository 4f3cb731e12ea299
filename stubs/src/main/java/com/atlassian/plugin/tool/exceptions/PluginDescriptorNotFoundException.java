// Stand-in for the plugin-info tool's exception of this name (see PluginInfoTool).
package com.atlassian.plugin.tool.exceptions;

public class PluginDescriptorNotFoundException extends Exception {
    public PluginDescriptorNotFoundException(String message) {
        super(message);
    }
}
