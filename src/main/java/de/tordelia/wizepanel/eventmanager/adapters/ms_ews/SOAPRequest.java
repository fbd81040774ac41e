/*
 * Wraps an EWS request body in a SOAP 1.1 envelope as text, unless it is marked raw. The envelope
 * declares xsi, xsd, soap and t, and makes the messages namespace the default. A body must
 * therefore use only these prefixes, or declare its own. When an email address is given, the
 * header carries an ExchangeImpersonation block for that address.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews;

public class SOAPRequest {
    public static final String TYPES_URI = "http://schemas.microsoft.com/exchange/services/2006/types";
    public static final String MESSAGES_URI = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String SOAP_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD_URI = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

    private final String soapBody;
    private final String emailAddress;
    private boolean m_raw = false;
    
    public SOAPRequest(String body) {
        this(body, null);
    }

    public SOAPRequest(String body, String emailAddress) {
        soapBody = body;
        this.emailAddress = emailAddress;
    }
    
    /**
     * The raw form leaves the email address null and sends the body exactly as given. It suits
     * text that already contains its own envelope, such as the fullEnvelope output of the
     * ExchangeUtils builders.
     */
    public SOAPRequest(String body, boolean raw) {
        this(body, null);
        m_raw= raw;
    }

    public String getMessage() {

        StringBuilder sb = new StringBuilder();

        // Raw requests get neither the XML declaration nor the envelope or header; only the body
        // text is returned.
        if (!m_raw) {
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            sb.append(String.format("<soap:Envelope xmlns:xsi=\"%1$s\"\n", XSI_URI));
            sb.append(String.format("               xmlns:xsd=\"%1$s\"\n", XSD_URI));
            sb.append(String.format("               xmlns:soap=\"%1$s\"\n", SOAP_URI));
            sb.append(String.format("               xmlns=\"%1$s\"\n", MESSAGES_URI));
            sb.append(String.format("               xmlns:t=\"%1$s\">\n", TYPES_URI));
            sb.append("    <soap:Header>\n");
            // Without an email address the header stays empty, and the request runs as the
            // connecting account.
            if (emailAddress != null) {
                sb.append(getImpersonation());
            }
            sb.append("    </soap:Header>\n");
            sb.append("<soap:Body>\n");
        }
        
        sb.append(this.soapBody);

        if (!m_raw) {
            sb.append("</soap:Body>\n");
            sb.append("</soap:Envelope>\n");
        }

        return sb.toString();
    }

    private String getImpersonation() {
        StringBuilder sb = new StringBuilder();
        sb.append("        <t:ExchangeImpersonation>\n");
        sb.append("            <t:ConnectingSID>\n");
        sb.append("                <t:PrimarySmtpAddress>");
        sb.append(this.emailAddress);
        sb.append("</t:PrimarySmtpAddress>\n");
        sb.append("            </t:ConnectingSID>\n");
        sb.append("        </t:ExchangeImpersonation>\n");
        return sb.toString();
    }

}
