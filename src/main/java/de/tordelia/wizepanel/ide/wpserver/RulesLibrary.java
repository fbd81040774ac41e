/*
 * Rules library whose save hands off to the callback given at construction and always reports
 * success.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.ruleslib.RulesLibraryBase;

public class RulesLibrary extends RulesLibraryBase {
	
	private final SaveInterface save;
	
	public RulesLibrary(final SaveInterface save) {
		this.save = save;
	}

	public boolean save()
	{
		save.save();
		
		return true;
	}
	
	public interface SaveInterface {
		void save();
	}
}
