package de.tordelia.wizepanel.upi.routing.old;

/**
 * Base class for persistence (JAXB->XML) methods implemented by subclasses.
 * Assumes JAXB classes. Allows implementing subclasses a slice of JAXB
 * persistence functionality.
 */
abstract class AWpPersistWithJaxb<RootItemType> {
	/**
	 * Nothing in this base class assigns item_root. The read methods here do no I/O and only
	 * return the current value.
	 */
	protected RootItemType item_root;
	protected String itemStorageName;

	public AWpPersistWithJaxb() {
	}

	public AWpPersistWithJaxb(String itemStorageName) {
		this.itemStorageName = itemStorageName;
	}

	public String getItemStorageName() {
		return itemStorageName;
	}

	public void setItemStorageName(String itemStorageName) {
		this.itemStorageName = itemStorageName;
	}

	/**
	 * Read block from file, convert XML stream to objects.
	 */
	public RootItemType readItemFromFile() {
		return item_root;
	}

	public RootItemType readItemFromString(String srcStr) {
		return item_root;
	}

	/**
	 * Convert objects to XML stream, store block in file.
	 */
	public void writeItemToFile(RootItemType value) {
	}

	/**
	 * Returns null and writes nothing here.
	 */
	public String writeItemToString(RootItemType value) {
		return null;
	}

	/**
	 * Returns null here. The V1 import treats a null root as nothing to import.
	 */
	public Object getRootValue() {
		return null;
	}

}
