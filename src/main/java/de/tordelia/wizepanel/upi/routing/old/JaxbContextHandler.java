/*
 * Wraps one JAXB context, built from a context path, plus a shared unmarshaller and marshaller, so
 * RootType documents can be read from and written to a storage file or a string as JAXBElement
 * roots. The constructor tries to build all three objects, and each read or write first rebuilds
 * whichever one is still missing. JAXB and I/O exceptions are printed and not rethrown, so the
 * read methods return null on failure. setStorageFile must be called before readFromFile or
 * writeToFile.
 */
package de.tordelia.wizepanel.upi.routing.old;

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

class JaxbContextHandler<RootType>
{
	private JAXBContext jContext;
	private Unmarshaller unmarshaller;
	private Marshaller marshaller;
	
	private String jaxbContextInstancePath;
	
	private String storageFileName;
	/**
	 * Creates the JAXBContext for the given context path
	 * together with its unmarshaller and marshaller.
	 * @param jaxbContextInstancePath
	 */
	public JaxbContextHandler(String jaxbContextInstancePath)
	{
		this.jaxbContextInstancePath = jaxbContextInstancePath;
		
		try
		{
			// The argument is a JAXB context path, that is, one or more package names separated by
			// colons.
			jContext = JAXBContext.newInstance( this.jaxbContextInstancePath ); 
			unmarshaller = jContext.createUnmarshaller();
			marshaller = jContext.createMarshaller();
		}
		catch (JAXBException e)
		{
			// If building fails, the context, unmarshaller and marshaller stay null, and the
			// create...IfNeeded helpers try again on first use.
			e.printStackTrace();
		}
	}

	public void setStorageFile(String fileName)
	{
		this.storageFileName = fileName;
	}

	/**
	 * creates instance of <RootType> from the storage file. 
	 * Guarantees, that an unmarshaller has been created. 
	 * If not instance of RootType type can be read from the storage file, then null will be returned.
	 * Otherwise instance of RootType type will be returned.
	 */
	public JAXBElement<RootType> readFromFile()
	{
		JAXBElement<RootType> root = null;

		try
		{
			createUnMarshallerIfNeeded();

			FileInputStream fis = null;
			try {

				fis = new FileInputStream(this.storageFileName);

				// The cast is unchecked, so if the document's root does not match RootType, the
				// error only shows where the caller uses the value.
				@SuppressWarnings("unchecked")
				JAXBElement<RootType> jRoot = (JAXBElement<RootType>) unmarshaller.unmarshal(fis);
				root = jRoot;
			} catch (FileNotFoundException e) {
				// A missing storage file prints the trace, and the method returns null.
				e.printStackTrace();
			} finally
			{
				// fis is still null when opening failed, so only a stream that was actually opened
				// is closed.
				if (null != fis) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		} catch (JAXBException e)
		{
			e.printStackTrace();
		}

		return root;
	}
	
	public void writeToFile(JAXBElement<RootType> element)
	{
		try {
			createMarshallerIfNeeded();
			// Properties set here stay on the shared marshaller, so they also apply to later
			// writeToString calls.
			marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
			
			FileOutputStream fos = null;
			try {
				// Marshalled into memory first, so a marshal failure leaves the file as it was.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				marshaller.marshal( element, buffer );
				// Opening the stream truncates the file, which happens only after marshalling into
				// memory has worked.
				fos = new FileOutputStream( storageFileName );
				buffer.writeTo( fos );
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if( null != fos ) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	public JAXBElement<RootType> readFromString(String xml)
	{
		JAXBElement<RootType> root = null;
		
		try
		{
			createUnMarshallerIfNeeded();
			
			StreamSource ss = new StreamSource(new StringReader(xml));
			@SuppressWarnings("unchecked")
			JAXBElement<RootType> srt = (JAXBElement<RootType>) unmarshaller.unmarshal(ss);
			root = srt;
		} catch (JAXBException e)
		{
			e.printStackTrace();
		}
		
		return root;
	}
	
	public String writeToString(JAXBElement<RootType> rootType) {
		
		String result = null;
		
		try
		{
			createMarshallerIfNeeded();
			// This encoding stays set on the shared marshaller, so writeToFile calls made
			// afterwards also write UTF-8.
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			StringWriter sw = new StringWriter();
			marshaller.marshal( rootType, sw );
			
			result = sw.toString();
			

		} catch (JAXBException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void createMarshallerIfNeeded()
	{
		try
		{
			// The context is shared with createUnMarshallerIfNeeded, so whichever helper runs
			// first builds it and the other reuses it.
			if( null == marshaller )
			{
				if( null == jContext ) {
					jContext = JAXBContext.newInstance( jaxbContextInstancePath ); 
				}
				
				if( null != jContext ) {
					marshaller = jContext.createMarshaller();
				}
			}
		} catch (JAXBException e)
		{
			e.printStackTrace();
		}
	}
	
	private void createUnMarshallerIfNeeded()
	{
		try
		{
			if( null == unmarshaller )
			{
				if( null == jContext ) {
					jContext = JAXBContext.newInstance( jaxbContextInstancePath ); 
				}
				
				if( null != jContext ) {
					unmarshaller = jContext.createUnmarshaller();
				}
			}
		} catch (JAXBException e)
		{
			e.printStackTrace();
		}
	}
}
