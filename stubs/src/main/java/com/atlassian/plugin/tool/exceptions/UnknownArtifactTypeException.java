// Stand-in for the plugin-info tool's exception of this name (see PluginInfoTool).
package com.atlassian.plugin.tool.exceptions;

public class UnknownArtifactTypeException extends Exception {
    public UnknownArtifactTypeException(String message) {
        super(message);
    }
}
