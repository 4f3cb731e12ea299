// Stand-in for the plugin-info tool's exception of this name (see PluginInfoTool).
package com.atlassian.plugin.tool.exceptions;

public class PluginJarNotFoundException extends Exception {
    public PluginJarNotFoundException(String message) {
        super(message);
    }
}
