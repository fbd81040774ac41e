/*
 * Shared template manager, created without resources, that hides templates belonging only to
 * groups outside the current one. Both template-list overrides and getTemplateInfoList go through
 * filterByGroup, so each of them filters the same way.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.templates.TemplateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyTemplateManager extends TemplateManager {
	
	private final static MyTemplateManager _instance = new MyTemplateManager(false);
	
	public static MyTemplateManager getManager() {
		return _instance;
	}
	
	public MyTemplateManager(boolean resources) {
		super(resources);
	}
	
	@Override
	public synchronized List<String> getTemplateList() {
		return filterByGroup(super.getTemplateList());
	}
	
	@Override
	public synchronized List<String> getTemplateList(final Display display) {
		return filterByGroup(super.getTemplateList(display));
	}
	
	@Override
	public synchronized List<TemplateInfo> getTemplateInfoList() {
		final List<TemplateInfo> retval = new LinkedList<TemplateInfo>();

		for (final String template : getTemplateList())
		{
			try
			{
				// A template whose info cannot be read or converted is left out instead of failing
				// the whole list.
				retval.add(new TemplateInfo(template, getInfo(template).toJSON()));
			}
			catch (final Exception e)
			{
			}
		}
		
		return retval;
	}
	
	// Templates not assigned to any group are visible to everyone
	public List<String> filterByGroup(List<String> templates) {
		String currentGroup = WPServer.getCurrentGroup();
		// The superGroup gets the input back unchanged and unsorted; any other group gets an
		// alphabetically sorted copy.
		if (currentGroup.equals("superGroup")) {
			return templates;
		}
		// With group "A, B", a template listed only under group C is dropped, while one listed
		// under B, or under no group at all, stays.
		List<String> groups = Arrays.asList(currentGroup.split(", "));
		List<String> newTemplates = new ArrayList<String>();
		
		for (String template : templates) {
			boolean grouped = false;
			boolean contained = false;
			
			for (GroupData group : (List<GroupData>) (List) GroupManager.getManager().getGroups()) {
				if (group.templates.contains(template)) {
					grouped = true;
					if (groups.contains(group.name)) {
						contained = true;
					}
				}
			}
			
			if (!grouped || contained) {
				newTemplates.add(template);
			}
		}
		Collections.sort(newTemplates);
		return newTemplates;
	}
}
