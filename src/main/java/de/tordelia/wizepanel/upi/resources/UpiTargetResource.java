package de.tordelia.wizepanel.upi.resources;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

/**
 * The target resource encapsulates the path to a parameter or content resource of a target.
 * 
 */
public class UpiTargetResource extends UpiResource {
	private final String resource_path;
	
	/**
	 * The types of the target resources.
	 */
	public static enum Type {
		LATENCY("latency"),
		IMAGE("image"),
		DATA("data");
		
		// name of the target resource
		private final String resource_name;
		
		// the default toString method returns the resource name
		@Override
		public String toString() {
			// Gives the lowercase resource name used as the last path segment, not the constant
			// name.
			return resource_name;
		}
		
		// custom constructor for the enum type allows to preset the name of the resource
		Type(String name) { this.resource_name = name; }
	}
	
	public UpiTargetResource(UpiTargetItem target_item, UpiTargetResource.Type resource_type) throws Exception {
		String path_section;
		// if the requested resource is image/data use the target content section, else map to the parameter section
		if (resource_type == UpiTargetResource.Type.IMAGE | resource_type == UpiTargetResource.Type.DATA)
			path_section = UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS.toString();
		else
			path_section = UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS.toString();
		
		// Four segments joined by "/": target root, target id, section, then the type's resource
		// name. A null target item throws here.
		resource_path = WpUtils.implode("/", new String[] {
				UpiResDescrNaming.UpiResDescrRootEntry.RESOURCE_TARGET.toString(),
				target_item.getId(),
				path_section,
				resource_type.toString()
		});
	}

	@Override
	public String getPath() {
		return resource_path;
	}

}
