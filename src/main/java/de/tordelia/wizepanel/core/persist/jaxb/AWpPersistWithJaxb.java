/*
 * Base for a JAXB-backed store of one root item, holding the root object and a storage name. The
 * read methods return item_root unchanged, the writes do nothing or return null, and getRootValue
 * returns null, so nothing is persisted unless a subclass overrides them.
 */
package de.tordelia.wizepanel.core.persist.jaxb;

public abstract class AWpPersistWithJaxb<RootItemType> {
	
	protected RootItemType item_root;
	protected String itemStorageName;
	
	public AWpPersistWithJaxb () {}
	public AWpPersistWithJaxb (String itemStorageName) {this.itemStorageName = itemStorageName; }
	
	public String getItemStorageName() { return itemStorageName; }
	public void setItemStorageName (String itemStorageName) { this.itemStorageName = itemStorageName; }
	
	public RootItemType readItemFromFile () { return item_root; }
	/**
	 * Ignores its argument and returns the held root.
	 */
	public RootItemType readItemFromString (String string) {  return item_root; }
	
	public void writeItemToFile(RootItemType item_root) {}
	public String writeItemToString(RootItemType item_root) { return null; }
	
	public Object getRootValue() { return null; }

	
	
}
