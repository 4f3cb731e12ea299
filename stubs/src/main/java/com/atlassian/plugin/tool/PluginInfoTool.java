// Stand-in for the plugin-info tool: reads an uploaded plugin (a JAR, an OBR bundle holding one, or
// a bare atlassian-plugin.xml) and the marketing descriptor of a plugin JAR.
package com.atlassian.plugin.tool;

import com.atlassian.plugin.tool.PluginArtifactDetails.ArtifactType;
import com.atlassian.plugin.tool.bean.PluginConfigurationBean;
import com.atlassian.plugin.tool.exceptions.*;

import java.io.*;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class PluginInfoTool {
    static final String DESCRIPTOR = "atlassian-plugin.xml";

    private PluginInfoTool() {
    }

    public static PluginArtifactDetails parsePluginArtifact(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        byte[] bytes;
        try {
            bytes = read(in);
        } finally {
            in.close();
        }
        Map<String, byte[]> entries = unzip(bytes);
        if (entries == null) {
            return new PluginArtifactDetails(ArtifactType.XML, bytes);
        }
        if (entries.containsKey(DESCRIPTOR)) {
            return new PluginArtifactDetails(ArtifactType.JAR, entries.get(DESCRIPTOR));
        }
        boolean obr = file.getName().toLowerCase().endsWith(".obr");
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            Map<String, byte[]> jar = e.getKey().endsWith(".jar") ? unzip(e.getValue()) : null;
            obr = obr || jar != null;
            if (jar != null && jar.containsKey(DESCRIPTOR)) {
                return new PluginArtifactDetails(ArtifactType.OBR, jar.get(DESCRIPTOR));
            }
        }
        throw obr ? new PluginJarNotFoundException("No plugin jar in " + file.getName())
            : new PluginDescriptorNotFoundException(DESCRIPTOR + " not found in " + file.getName());
    }

    /** Leaves the stream open. A plugin bean or marketing bean is null when its descriptor is absent. */
    public static PluginDetails getPluginDetailsFromJar(InputStream in) throws Exception {
        Map<String, byte[]> entries = unzip(read(in));
        if (entries == null) {
            throw new ZipException("Not a jar");
        }
        byte[] descriptor = entries.get(DESCRIPTOR);
        return new PluginDetails(entries,
            descriptor == null ? null : new PluginConfigurationBean(new PluginArtifactDetails(ArtifactType.JAR, descriptor)));
    }

    /** The entries of a zip archive by name, or null when the bytes are not one. */
    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K' || bytes[2] != 3 || bytes[3] != 4) {
            return null;
        }
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            entries.put(e.getName(), read(zip));
        }
        return entries;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
