/*
 * Reads and writes XML documents for one JAXB context path, either from a storage file or from
 * strings, and returns results as JAXBElement wrappers of RootType. The constructor builds the
 * context, unmarshaller and marshaller once. If that fails, each read or write first calls the
 * matching lazy helper, which tries to create the context again. The marshaller and unmarshaller
 * are reused across calls, so properties set during one write stay set for the next. Errors are
 * printed, not thrown: reads then return null, writeToString returns null, and writeToFile simply
 * returns.
 */
package de.tordelia.wizepanel.upi.routing.old;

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

class JaxbContextHandler<RootType> {
	private JAXBContext jContext;
	private Unmarshaller unmarshaller;
	private Marshaller marshaller;
	private String jaxbContextInstancePath = null;
	private String storageFileName = null;

	/**
	 * Exceptions are swallowed here, which can leave jContext, unmarshaller or marshaller null.
	 * The two helpers at the bottom fill in whatever stayed null.
	 */
	public JaxbContextHandler(String jaxbContextInstancePath) {
		this.jaxbContextInstancePath = jaxbContextInstancePath;

		try {
			jContext = JAXBContext.newInstance(jaxbContextInstancePath);
			unmarshaller = jContext.createUnmarshaller();
			marshaller = jContext.createMarshaller();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	public void setStorageFile(String storageFileName) {
		this.storageFileName = storageFileName;
	}

	/**
	 * Needs setStorageFile to have been called first, because the file name is passed straight to
	 * FileInputStream. Returns null when the file is missing or its XML does not fit the context.
	 */
	public JAXBElement<RootType> readFromFile() {

		JAXBElement<RootType> item = null;
		try {
			createUnMarshallerIfNeeded();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(storageFileName);
				item = (JAXBElement<RootType>) unmarshaller.unmarshal(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not unmarshalling succeeded. fis is null here
				// only if opening the file failed.
				if (null != fis) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return item;
	}

	public void writeToFile(JAXBElement<RootType> element) {
		try {
			createMarshallerIfNeeded();
			// Pretty-printing is set on the shared marshaller, so it also applies to later
			// writeToString calls.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(storageFileName);
				marshaller.marshal(element, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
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

	public JAXBElement<RootType> readFromString(String xmlStr) {
		JAXBElement<RootType> item = null;

		try {
			createUnMarshallerIfNeeded();
			StreamSource xmlSrc = new StreamSource(new StringReader(xmlStr));
			item = (JAXBElement<RootType>) unmarshaller.unmarshal(xmlSrc);
		} catch (JAXBException e) {
			e.printStackTrace();
		}

		return item;
	}

	public String writeToString(JAXBElement<RootType> element) {

		try {
			createMarshallerIfNeeded();
			// The UTF-8 encoding property stays on the reused marshaller, so later writeToFile
			// calls use it too.
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);

			StringWriter sw = new StringWriter();
			marshaller.marshal(element, sw);
			return sw.toString();
		} catch (JAXBException e) {
			e.printStackTrace();
			// A null return is how the caller learns that marshalling failed.
			return null;
		}
	}

	// ---------------------------------------- helpers

	private void createMarshallerIfNeeded() {
		try {
			// The marshaller is null only when the constructor's setup failed. If creating the
			// context throws again, marshaller stays null.
			if (null == marshaller) {
				if (null == jContext) {
					jContext = JAXBContext.newInstance(this.jaxbContextInstancePath);
				}
				if (null != jContext) {
					marshaller = jContext.createMarshaller();
				}
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	private void createUnMarshallerIfNeeded() {
		try {
			// Same recovery as createMarshallerIfNeeded, but for the unmarshaller that
			// readFromFile and readFromString use.
			if (null == unmarshaller) {
				if (null == jContext) {
					jContext = JAXBContext.newInstance(this.jaxbContextInstancePath);
				}
				if (null != jContext) {
					unmarshaller = jContext.createUnmarshaller();
				}
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

}
