package com.calvodex.wsmfw.ids.core.client.resource.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 
 * This class consists of Utility Methods used by the IDMFWAgent.
 */
public class IDSAgentUtils {

    /**
     *  Logger object to log exceptions
     */
    public static final Logger LOGGER = Logger.getLogger(IDSAgentUtils.class.getName());

	/**
	 * Returns normally only when the file at xmlPath conforms to the XSD at resourceXSDInfo.
	 * Otherwise it throws an IOException or SAXException wrapping the underlying error.
	 */
	public static void validateXMLSchema(URL resourceXSDInfo, String xmlPath) throws IOException, SAXException {

		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(resourceXSDInfo);
			Validator validator = schema.newValidator();
			// Block external DTD and schema access from the validated document
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// The file is opened here by path, apart from any stream the caller holds.
			validator.validate(new StreamSource(new File(xmlPath)));
		} catch (IOException e) {
			throw new IOException("I/O exception has occurred ", e);
		} catch (SAXException e1) {
			throw new SAXException("XML Schema validation failed ", e1);
		}

	}

    /**
     *  Method to check if the current <action> Element is within the <actions> Element
     *
     * @param actionElement instance of Element of the Action
     */
    public static void validateActionXML(final Element actionElement) {
        // A null element passes. The parent name must match exactly, including case.
        if (actionElement != null) {
            if (!actionElement.getParentNode().getNodeName().equals("actions")) {
                throw new RuntimeException(
                    "<action> element's should be enclosed with <actions> element " + "in file :");
            }
        }
    }

    /**
     *  Method to check if the current <permission> Element is within the <action> Element
     *  and that an action has at most one empty permission
     *
     * @param permissionElement instance of Element of the Permission
     * @param emptyPermissionCount number of empty permissions found in the action
     */
    public static void validatePermissionXML(final Element permissionElement, final int emptyPermissionCount) {
        // The count is checked before the element, so a second empty permission fails even when
        // the element is null. Counts of 0 or 1 pass.
        if (emptyPermissionCount > 1) {
            throw new RuntimeException("<action> element's should not have more than one empty permission");
        }
        if (permissionElement != null) {
            if (!permissionElement.getParentNode().getNodeName().equals("action")) {
                throw new RuntimeException(
                    "<permission> element's should be enclosed with <action> element " + "in file :");
            }
        }
    }

    /**
     * Method to check that the <operation-params> Element is within a <permission> Element
     * and the <param> Element is within the <operation-params> Element.
     *
     * @param operationParamElement instance of Element of the operation params
     * @param paramElement instance of Element of the param
     */
    public static void validateOperationParamXML(final Element operationParamElement, final Element paramElement) {
        // The param is checked only when operationParamElement is non-null. A null pair passes
        // without any check.
        if (operationParamElement != null) {
            if (!operationParamElement.getParentNode().getNodeName().equals("permission")) {
                throw new RuntimeException(
                    "<OperationParam> element's should be enclosed with <permission> element " + "in file :");
            }
            if (paramElement != null) {
                if (!paramElement.getParentNode().getNodeName().equals("operation-params")) {
                    throw new RuntimeException(
                        "<param> element's should be enclosed with <operation-param> element " + "in file :");
                }
            }
        }
    }

	
}
