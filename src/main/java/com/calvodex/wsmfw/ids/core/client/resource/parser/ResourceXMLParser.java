package com.calvodex.wsmfw.ids.core.client.resource.parser;

import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.DefaultAction;
import com.calvodex.wsmfw.ids.core.client.resource.utils.IDSAgentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 
 * This class parses the resources XML. This class consists of Methods to initialize IDSFilterResources
 * from the resources XML.
 */
public class ResourceXMLParser {

    /**
     * Logger object to log exceptions
     */
    public static final Logger LOGGER = Logger.getLogger(ResourceXMLParser.class.getName());

    /**
     * Enum for elements in resources
     */
    public enum URIResources {
        URI_RESOURCES("uri-resource"), LICENSE_INFO("license-info"), EDITION("edition"), ADD_ONS("add-ons"), ACTIONS(
            "actions"), ACTION("action"), PERMISSION("permission"), OPERATION_PARAM("operation-params"), PARAM(
                "param"), ;

        private String value;

        URIResources(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * Validates the file against the schema, then parses it again and registers each action with
     * idsFilterResources. Any failure is logged and rethrown wrapped in a plain Exception, so
     * callers find the original as its cause.
     */
    public static void initIDMFilterResources(final String resourceXMLPath, final URL resourceXSDInfo,
        final IDSFilterResources idsFilterResources) throws Exception {

        try {

            // Validation reads the file by path on its own, so the file is read twice. A schema
            // failure stops loading before any action is registered.
            IDSAgentUtils.validateXMLSchema(resourceXSDInfo, resourceXMLPath);

            // The stream is closed once the actions are registered, even when registration throws.
            try (final InputStream stream = new FileInputStream(new File(resourceXMLPath))) {
                final Element root = getRootElement(stream);

                initDefaultActionProperties(idsFilterResources, root, resourceXMLPath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Resource Loading has failed: Exception - ", e);
            throw new Exception(e);
        }

    }

    /**
     * Parses the given stream and returns its document element.
     *
     * @param stream XML input stream
     * @return root element of the parsed document
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public static Element getRootElement(final InputStream stream)
        throws SAXException, IOException, ParserConfigurationException {
        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setXIncludeAware(false);
        // Entity references stay as reference nodes rather than being replaced by their text.
        dbFactory.setExpandEntityReferences(false);
        final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(stream).getDocumentElement();
    }

    /**
     * This method is used to initialize DefaultAction
     *
     * @param idsFilterResources instance of IDSFilterResources
     * @param parent root Element read from the resources XML
     * @param resourcesXMLPath path of the resources XML
     */
    private static void initDefaultActionProperties(final IDSFilterResources idsFilterResources, final Element parent,
        final String resourcesXMLPath) throws Exception {

        final File resourcesXML = new File(resourcesXMLPath);
        // An <action> placed directly under the root is rejected rather than ignored, so one
        // misplaced action fails the whole load.
        final List<Element> actionNodeList = getChildNodesByTagName(parent, URIResources.ACTION.getValue());

        if (actionNodeList.size() > 0) {
            throw new RuntimeException(
                "<action> element's should be enclosed with <actions> element " + "in file :" + resourcesXML.getName());
        }

        final List<Element> actionsNodeList = getChildNodesByTagName(parent, URIResources.ACTIONS.getValue());

        if (actionsNodeList == null) {
            return;
        }

        // Actions are created in document order, block by block across every <actions> element.
        // With no <actions> element the loop does nothing.
        for (int i = 0; i < actionsNodeList.size(); i++) {
            final Element actionsElement = actionsNodeList.get(i);
            if (actionsElement.getNodeType() == Node.ELEMENT_NODE) {
                final List<Element> actionElementList =
                    getChildNodesByTagName(actionsElement, URIResources.ACTION.getValue());
                if (actionElementList != null) {
                    for (int j = 0; j < actionElementList.size(); j++) {
                        final Element defaultActionElement = actionElementList.get(j);
                        IDSAgentUtils.validateActionXML(defaultActionElement);
                        // The constructor is called only for its effect on idsFilterResources; the
                        // instance itself is not kept.
                        new DefaultAction(defaultActionElement, idsFilterResources);
                    }
                }
            }
        }

    }

    /**
     * This method is used to get the all the CHILD nodes by a tag in a parent
     *
     * @param parent Element of the parent node
     * @param tag The child nodes to be searched
     * @return List of child nodes
     */
    public static List<Element> getChildNodesByTagName(final Element parent, final String tag) {
        // Only direct children are scanned, not deeper descendants, and names match ignoring case.
        // With no match the result is an empty list, never null.
        final List<Element> nodeList = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(tag)) {
                nodeList.add((Element) node);
            }
        }
        return nodeList;
    }

}
