package com.atlassian.plugin.marketing;

import com.atlassian.plugin.marketing.bean.PluginMarketing;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarFile;

/**
 * Factory to generate a PluginMarketing object
 */
public interface PluginMarketingFactory {
    /**
     * Name of the marketing descriptor. The jar overload looks it up only as an entry at the jar
     * root, so a copy in a subdirectory is not found. DefaultPluginMarketingFactory returns an
     * empty bean, never null, when reading or validation fails.
     */
    public final static String MARKETING_FILE_NAME = "atlassian-plugin-marketing.xml";

    /**
     * Converts a String containing XML to a populated PluginMarketing object.
     *
     * @param xml XML String representation of the marketing info.
     * @return populated marketing info bean
     */
    public PluginMarketing getPluginMarketingInfo(String xml);

    /**
     * Translates an InputStream containing XML to a populated marketing info bean.  The caller is responsible for
     * closing the stream.
     *
     * @param xml XML representation of the marketing info.
     * @return populated marketing info bean
     */
    public PluginMarketing getPluginMarketingInfo(InputStream xml);

    /**
     * Reads in a file representing a marketing info XML file, and returns a populated marketing info bean
     *
     * @param xml File representing the marketing info.
     * @return A populated marketing info bean.
     */
    public PluginMarketing getPluginMarketingInfo(File xml);

    /**
     * Reads in a Jar containing a marketing info XML file, and returns a populated marketing info bean.
     *
     * @param jarFile jar with the marketing info XML file in its root
     * @return a populated marketing info bean
     */
    public PluginMarketing getPluginMarketingInfo(JarFile jarFile);
}
