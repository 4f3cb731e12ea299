// Stand-in for the plugin-info tool's exception of this name (see PluginInfoTool).
package com.atlassian.plugin.tool.exceptions;

public class InvalidPluginDescriptorException extends Exception {
    public InvalidPluginDescriptorException(String message) {
        super(message);
    }
}
