/*
 * Turns marketing XML from a string, stream, file or jar entry into a PluginMarketing bean. Each
 * public overload wraps its source in a SAX InputSource and passes it to unmarshal, which parses
 * with a namespace-aware reader that skips external entities and DTDs, then lets JAXB bind the
 * result. Any Throwable, including a validation error raised during unmarshalling, is printed and
 * replaced by a default-built bean, so these methods do not throw to callers.
 */
package com.atlassian.plugin.marketing;

import com.atlassian.plugin.marketing.bean.PluginMarketing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Default implementation for PluginMarketingFactory.
 */
public class DefaultPluginMarketingFactory implements PluginMarketingFactory {
    @Override
    public PluginMarketing getPluginMarketingInfo(String xml) {
        PluginMarketing marketingInfo = null;

        try {
            // A null string throws here and is caught below; otherwise the stream overload does
            // the parsing and applies its own fallback.
            ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            marketingInfo = getPluginMarketingInfo(input);
        } catch (Throwable t) {
            t.printStackTrace();
			
            marketingInfo = new PluginMarketing(); // Empty, will fail validation.
        }

        return marketingInfo;
    }

    @Override
    public PluginMarketing getPluginMarketingInfo(InputStream xml) {
        PluginMarketing marketingInfo = null;

        try {
            // The stream is left open for the caller to close.
            marketingInfo = unmarshal(new InputSource(xml));
        } catch (Throwable t) {
            t.printStackTrace();
			
            marketingInfo = new PluginMarketing(); // Empty, will fail validation.
        }

        return marketingInfo;
    }

    @Override
    public PluginMarketing getPluginMarketingInfo(File xml) {
        PluginMarketing marketingInfo = null;

        try {
            // Passing the file URI as the system ID lets the parser open the file itself; a
            // missing file fails inside unmarshal and falls back below.
            marketingInfo = unmarshal(new InputSource(xml.toURI().toASCIIString()));
        } catch (Throwable t) {
            t.printStackTrace();
			
            marketingInfo = new PluginMarketing(); // Empty, will fail validation.
        }

        return marketingInfo;
    }

    @Override
    public PluginMarketing getPluginMarketingInfo(JarFile jarFile) {
        PluginMarketing marketingInfo = null;

        try {
            ZipEntry xmlEntry = jarFile.getEntry(MARKETING_FILE_NAME);
            if (null == xmlEntry) {
                // Throwing sends a jar without the entry down the same fallback path as a parse
                // failure.
                throw new FileNotFoundException(MARKETING_FILE_NAME + " not found in root of jar!");
            }

            InputStream xml = jarFile.getInputStream(xmlEntry);
            try {
                marketingInfo = unmarshal(new InputSource(xml));
            } finally {
                // Closing in finally releases the entry stream even when unmarshal or validation
                // throws.
                xml.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
			
            marketingInfo = new PluginMarketing(); // Empty, will fail validation.
        }

        return marketingInfo;
    }

    /**
     * JAXB calls the afterUnmarshal hooks while binding, so a failed validation rule surfaces from
     * this method as an IllegalArgumentException.
     */
    private static PluginMarketing unmarshal(InputSource source) throws Exception {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // External entities and DTDs are never resolved.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader reader = parserFactory.newSAXParser().getXMLReader();

        Unmarshaller unmarshaller = JAXBContext.newInstance(PluginMarketing.class).createUnmarshaller();
        return unmarshaller.unmarshal(new SAXSource(reader, source), PluginMarketing.class).getValue();
    }
}
