/*
 * Wraps a JAXB context built from a context path, along with a shared marshaller and unmarshaller,
 * to turn a root JAXBElement into XML and back, in a file or a string. The constructor tries to
 * build all three; if that fails, each read or write creates what it needs lazily. File operations
 * use the storageFileName given to the two-argument constructor. JAXB and I/O errors are printed
 * and swallowed, so callers get null from reads and writeToString, and no signal at all from
 * writeToFile.
 */
package de.tordelia.wizepanel.core.persist.jaxb;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class JaxbContextHandler<RootType> {

	private JAXBContext jContext;
	private Unmarshaller unmarshaller;
	private Marshaller marshaller;
	
	private String jaxbContextInstancePath;
	private String storageFileName;
	
	

    /**
     * On JAXBException the fields stay null and the error is only printed; the create…IfNeeded
     * helpers try again on first use.
     */
    public JaxbContextHandler(String jaxbContextInstancePath) { 

    	this.jaxbContextInstancePath = jaxbContextInstancePath;
        
        try {
			jContext = JAXBContext.newInstance (this.jaxbContextInstancePath);
			unmarshaller = jContext.createUnmarshaller();
			marshaller = jContext.createMarshaller();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
        
	public JaxbContextHandler (String jaxbContextInstancePath, String storageFileName) {
		this(jaxbContextInstancePath);
        this.storageFileName = storageFileName;
	}
        
   	/**
   	 * Returns null when the file is missing or cannot be unmarshalled. The cast is unchecked, so a
   	 * root that unmarshals to a plain object rather than a JAXBElement raises a
   	 * ClassCastException, which is not caught here.
   	 */
   	public JAXBElement<RootType> readFromFile () {
   		
   		JAXBElement<RootType> rootElem = null;
   		FileInputStream fis = null;
   		
   		try {
   			
			createUnMarshallerIfNeeded();
	   			
			try {
				fis = new FileInputStream (storageFileName);    			
				rootElem = (JAXBElement<RootType>)unmarshaller.unmarshal (fis);
			}
			catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
			finally {
				// Closes the stream on every path, including after a failed unmarshal.
				if (null != fis) try { fis.close(); } catch (IOException e) { e.printStackTrace(); } 
			}
   		
   		} catch (JAXBException e) {
			e.printStackTrace();
		}
   		
   		return rootElem;
    } 
   	
   	public void writeToFile(JAXBElement<RootType> rootElem) {
   		
   		FileOutputStream fos = null;   		
   		try {   			
			createMarshallerIfNeeded();
			// This property stays set on the shared marshaller for all later calls.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			try {
				// Marshalling into memory first means a JAXBException is thrown before the file is
				// opened, so a failed marshal leaves any existing file untouched.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				marshaller.marshal (rootElem, buffer);
				fos = new FileOutputStream (storageFileName);
				buffer.writeTo (fos);
			} 
			catch (IOException ioe) { ioe.printStackTrace(); }	
			finally {
				if (null != fos) try { fos.close(); } catch (IOException e) { e.printStackTrace(); } 
			}   	
   			
		} catch (JAXBException e) {
			e.printStackTrace();
		}
   	}
   	
   	
	public JAXBElement<RootType> readFromString (String string) {
		javax.xml.bind.JAXBElement<RootType> rootElem = null;
		  
	    try {
			createUnMarshallerIfNeeded();			
		    // A StreamSource over a StringReader lets the unmarshaller parse the text directly;
		    // malformed input is caught below and yields null.
		    rootElem = (JAXBElement<RootType>)unmarshaller.unmarshal (new StreamSource (new StringReader(string)));
		} 
		catch (JAXBException e) { e.printStackTrace(); } 
	    
	    return rootElem;
	}
	
	public String writeToString (JAXBElement<RootType>rootElem ) {
		String outString = null;
		
		try {
			createMarshallerIfNeeded();
			// Encoding and formatting are set on the shared marshaller and stay in effect for
			// later writeToFile calls. The StringWriter receives characters, so the encoding shows
			// only in the XML declaration.
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal (rootElem, writer);		
            outString = writer.toString();
        } 
        catch (JAXBException e1) { e1.printStackTrace(); }
		
		return outString;
	}	
		

	/**
	 * Builds the context if it is missing, then the marshaller. newInstance either returns a
	 * context or throws, so the null check only skips creation after an exception.
	 */
	private void createMarshallerIfNeeded () { 
		
		try {
			if (marshaller == null ) { 
				if (jContext == null) {
					jContext = JAXBContext.newInstance (jaxbContextInstancePath);
				}
				if (jContext != null) { marshaller = jContext.createMarshaller(); }
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Mirrors createMarshallerIfNeeded for the unmarshaller and shares the same lazily built
	 * context.
	 */
	private void createUnMarshallerIfNeeded () { 
		try {
			if (unmarshaller == null) {
				if (jContext == null) {
					jContext = JAXBContext.newInstance(jaxbContextInstancePath);
				}
				if (jContext != null) {
					unmarshaller = jContext.createUnmarshaller();
				}
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
}
