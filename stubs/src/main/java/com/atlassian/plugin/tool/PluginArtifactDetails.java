// Stand-in for the plugin-info tool's artifact details: what a plugin descriptor (atlassian-plugin.xml) says.
package com.atlassian.plugin.tool;

import com.atlassian.plugin.tool.exceptions.InvalidPluginDescriptorException;
import com.atlassian.plugin.tool.exceptions.UnknownArtifactTypeException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PluginArtifactDetails {
    public enum ArtifactType { JAR, OBR, XML }

    public enum PluginsVersion { PLUGINS_ONE, PLUGINS_TWO, PLUGINS_THREE }

    private final ArtifactType artifactType;
    private final byte[] descriptor;
    private final Element root;

    /** A bare XML file that does not parse is no known artifact; a descriptor in a jar that does not is invalid. */
    PluginArtifactDetails(ArtifactType artifactType, byte[] descriptor) throws Exception {
        this.artifactType = artifactType;
        this.descriptor = descriptor;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            root = f.newDocumentBuilder().parse(new ByteArrayInputStream(descriptor)).getDocumentElement();
        } catch (SAXException e) {
            throw artifactType == ArtifactType.XML ? new UnknownArtifactTypeException("Not XML: " + e.getMessage())
                : new InvalidPluginDescriptorException(e.getMessage());
        }
        if (!root.getTagName().equals("atlassian-plugin") || getKey().isEmpty()) {
            throw new InvalidPluginDescriptorException("No atlassian-plugin root element with a key");
        }
    }

    public String getKey() {
        return root.getAttribute("key").trim();
    }

    public String getName() {
        String name = root.getAttribute("name").trim();
        return name.isEmpty() ? null : name;
    }

    public String getVersion() {
        NodeList v = pluginInfo("version");
        return v.getLength() == 0 ? null : v.item(0).getTextContent().trim();
    }

    /** Descriptors without plugins-version are of the first plugin system. */
    public PluginsVersion getPluginsVersion() {
        String v = root.getAttribute("plugins-version").trim();
        return v.equals("3") ? PluginsVersion.PLUGINS_THREE : v.equals("2") ? PluginsVersion.PLUGINS_TWO : PluginsVersion.PLUGINS_ONE;
    }

    public boolean isLicensingEnabled() {
        NodeList params = pluginInfo("param");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            if (p.getAttribute("name").equals("atlassian-licensing-enabled") && Boolean.parseBoolean(p.getTextContent().trim())) {
                return true;
            }
        }
        return false;
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public byte[] getDescriptor() {
        return descriptor;
    }

    private NodeList pluginInfo(String tag) {
        NodeList info = root.getElementsByTagName("plugin-info");
        return (info.getLength() > 0 ? (Element) info.item(0) : root.getOwnerDocument().createElement("none")).getElementsByTagName(tag);
    }
}
