/*
 * Parses one Exchange Web Services SOAP reply. It records its m:ResponseCode and m:MessageText,
 * and collects items for the element types that the prototypes in m_valid_items recognise.
 * parseXML walks the DOM with a filtered NodeIterator and hands each item element to parseNode.
 * There a prototype takes in the element's children through doSwallow, and a shallowCopy of it is
 * kept in m_items. Parse failures are stored as exception details in the error fields instead of
 * being thrown. equals compares item lists, and ExchangeService relies on it to detect unchanged
 * folder replies.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews;

import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarEvent;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarFolder;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSItemBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class EWSResponse
{
    private static final String XML_RESPONSE_CODE = "m:ResponseCode";
    private static final String XML_MESSAGE_TEXT = "m:MessageText";

    private static final String NO_ERROR = "NoError";

    /**
     * Describes the failure kind. The exception path stores the exception class name here, while
     * hasError looks only at responseCode.
     */
    private String errorString = NO_ERROR;
    private String responseMessage = null;
    private String responseCode = null;

    private final List<EWSItemBase> m_items = new ArrayList<EWSItemBase>();
    /**
     * Prototype instances that both recognise item elements and receive their content. Each kept
     * item is a shallowCopy of one of them.
     */
    private final List<EWSItemBase> m_valid_items = new ArrayList<EWSItemBase>();

    public EWSResponse()
    {
        // Add here your request types
        m_valid_items.add(new EWSCalendarEvent());
        m_valid_items.add(new EWSCalendarFolder());
    }

    public EWSResponse(final String xml)
    {
        this();
        parseXML(xml);
    }

    /**
     * The numeric code becomes the response code, and it can never equal "NoError", so hasError is
     * true for any response built this way.
     */
    public EWSResponse(final String errorString, final int code, final String message)
    {
        this();

        this.errorString = errorString;
        this.responseCode = String.valueOf(code);
        this.responseMessage = message;
    }

    /**
     * A reply without an m:ResponseCode element leaves responseCode null, which also counts as an
     * error.
     */
    public boolean hasError()
    {
        return !NO_ERROR.equals(responseCode);
    }

    private EWSResponse parseXML(final String xml)
    {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try
        {
            // Any document with a DOCTYPE declaration is rejected. The parse then throws, and the
            // failure ends up in the error fields through the catch below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            db = dbf.newDocumentBuilder();
            final Document doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

            // FILTER_SKIP, unlike FILTER_REJECT, still visits the children of skipped nodes. That
            // is how codes and items nested deep in the SOAP envelope are reached.
            final NodeIterator iter = ((DocumentTraversal) doc).createNodeIterator(doc.getFirstChild(), NodeFilter.SHOW_ELEMENT,
                    new NodeFilter()
                    {
                        public short acceptNode(final Node n)
                        {
                            if (n.getNodeName().equals(XML_RESPONSE_CODE) || n.getNodeName().equals(XML_MESSAGE_TEXT))
                            {
                                return NodeFilter.FILTER_ACCEPT;
                            }

                            for (final EWSItemBase base : m_valid_items)
                            {
                                if (base.isMe(n))
                                {
                                    return NodeFilter.FILTER_ACCEPT;
                                }
                            }

                            return NodeFilter.FILTER_SKIP;
                        }
                    }, true);

            Element n = null;
            while ((n = (Element) iter.nextNode()) != null)
            {
                if (n.getNodeName().equals(XML_RESPONSE_CODE))
                {
                    responseCode = n.getTextContent();
                }
                else if (n.getNodeName().equals(XML_MESSAGE_TEXT))
                {
                    responseMessage = n.getTextContent();
                }
                else
                {
                    // An element matched by several prototypes is parsed once for each match, so
                    // it can add more than one item.
                    for (final EWSItemBase base : m_valid_items)
                    {
                        if (base.isMe(n))
                        {
                            parseNode(n);
                        }
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            setVarsFromException(ex);
        }

        return null;
    }

    /**
     * Walks the item element and its descendants. For each accepted element it asks the
     * prototypes, in order, to take it in.
     */
    private void parseNode(final Element rootNode)
    {
        final Document doc = rootNode.getOwnerDocument();

        final NodeIterator iter = ((DocumentTraversal) doc).createNodeIterator(rootNode, NodeFilter.SHOW_ELEMENT,
                new NodeFilter()
                {
                    public short acceptNode(final Node n)
                    {
                        for (final EWSItemBase item : m_valid_items)
                        {
                            if (item.isMine(n.getNodeName()))
                            {
                                return NodeFilter.FILTER_ACCEPT;
                            }
                        }

                        return NodeFilter.FILTER_SKIP;
                    }
                }, true);

        Element n = null;
        EWSItemBase model = null;
        while ((n = (Element) iter.nextNode()) != null)
        {
            for (final EWSItemBase item : m_valid_items)
            {
                // The break only leaves the inner loop, so model ends as the prototype that took
                // in the last accepted element. An element no prototype takes in leaves model as
                // it was.
                if (item.isMe(rootNode) && item.doSwallow(n))
                {
                    model = item;
                    break;
                }
            }
        }

        if (model != null)
        {
            // Adds at most one item per item element, and none when no child element was taken in.
            m_items.add(model.shallowCopy());
        }
    }

    /**
     * The exception message lands in responseCode, so hasError stays true unless that message is
     * exactly "NoError". The stack trace text becomes the response message.
     */
    private void setVarsFromException(final Exception e)
    {
        errorString = e.getClass().getName();
        responseCode = e.getMessage();

        responseMessage = Arrays.toString(e.getStackTrace());
    }

    protected void setErrorString(final String errorString)
    {
        this.errorString = errorString;
    }

    public String getErrorString()
    {
        return errorString;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public List<EWSItemBase> getItems()
    {
        return m_items;
    }

    /**
     * The comparison ignores order and the response code. Each item must be found with contains,
     * so it depends on the items' own equals. Duplicates are not counted, so [a, a] equals [a, b]
     * when b equals a.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof EWSResponse)
        {
            final EWSResponse oth = (EWSResponse) obj;
            if (oth.getItems().size() != m_items.size())
            {
                return false;
            }

            for (final EWSItemBase b : m_items)
            {
                if (!oth.getItems().contains(b))
                {
                    return false;
                }
            }

            return true;
        }

        return super.equals(obj);
    }
}
