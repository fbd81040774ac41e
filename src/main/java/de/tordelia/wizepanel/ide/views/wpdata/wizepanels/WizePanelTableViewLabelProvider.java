/*
 * Turns each target into cell text for the table, plus the online image in the name column and red
 * text in warning cells, keyed by the column constants of WizePanelTableComposite. The template
 * columns look up rules in the server's rules library by the target's name. The same lookups drive
 * both the text and the red colour, so a missing rule shows as red placeholder text.
 */
package de.tordelia.wizepanel.ide.views.wpdata.wizepanels;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.ruleslib.Rule;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class WizePanelTableViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider
{

	/**
	 * Returns null for anything that is not a Target, and an empty string for a column index
	 * outside the nine known ones.
	 */
	@Override	public String getColumnText( Object element, int columnIndex )	{
		if( element != null && element instanceof Target )		{
			Target target = (Target)element;
			switch( columnIndex )  {
				case WizePanelTableComposite.COL_NAME :			{
					return target.getParams().getName();
				}
				case WizePanelTableComposite.COL_SERIALNO :		{
					return target.getId();
				}
				case WizePanelTableComposite.COL_TYPE :    {
					return target.display.getTypeDescription();
				}
				case WizePanelTableComposite.COL_BATTERY :{
					return target.getBatteryLevelAsString();
				}
				case WizePanelTableComposite.COL_LAST_SEEN :  {
					return WpTimeUtils.secondsPrettyPrinter( target.getLastSeen() );
				}
				case WizePanelTableComposite.COL_WAKEUPTIME :{
					return WpTimeUtils.secondsPrettyPrinter( target.getParams().getWakeup() );
				}
				case WizePanelTableComposite.COL_FIELD_STRENGTH : {
					// Appends a percent sign, so a field strength of 42 reads as 42%.
					return MessageFormat.format( "{0}%", target.getFieldStrength() );
				}
				case WizePanelTableComposite.COL_TPL_NONE : {
					Rule r = WPServer.getRulesLibrary().blankRule( target.getParams().getName() );
					// Shows a placeholder when the library has no blank rule for this name.
					return r == null ? "???" : r.getTemplate();
				}
				case WizePanelTableComposite.COL_TPL_EVENT : {
					Rule r = this.getEventRule( target.getParams().getName() );
					return r != null ? r.getTemplate() : "???";
				}
				default : {
					return "";
				}
			}
		}
		return null;
	}

	/**
	 * Prefers the standard rule and falls back to the many rule. A rule with an empty template
	 * counts as absent, so a standard rule with an empty template lets the many rule win. Null
	 * means neither rule has a template.
	 */
	private Rule getEventRule( String name )
	{
		{
			Rule r = WPServer.getRulesLibrary().standardRule( name );
			if( r != null && r.getTemplate().isEmpty() == false )
			{	return r;						}
		}
		{
			Rule r = WPServer.getRulesLibrary().manyRule( name );
			if( r != null && r.getTemplate().isEmpty() == false )
			{ 	return r;	}
		}
		return null;
	}

	@Override	public Image getColumnImage( Object element, int columnIndex )	{
		if( columnIndex == WizePanelTableComposite.COL_NAME )
		{
			Target target = (Target) element;
			// The online icon is derived from the last update, the last-seen time and the wake-up
			// interval.
			return Utils.getOnlineImage(target.getLastUpdate(), target.getLastSeen(), target.getParams().getWakeup(), true );
		}
		return null;
	}

	@Override	public Color getBackground( Object element, int columnIndex )	{	return null;	}

	/**
	 * Red marks cells that need attention, and null keeps the default colour; Display.getCurrent
	 * works here because the viewer asks for colours on the UI thread.
	 */
	@Override	public Color getForeground( Object element, int columnIndex )	{
		Target target = (Target) element;
		switch( columnIndex )		{
		case WizePanelTableComposite.COL_TPL_EVENT :			{
			if( this.getEventRule( target.getParams().getName() ) == null )
			{	return Display.getCurrent().getSystemColor( SWT.COLOR_RED );	}
			return null;
		}
		case WizePanelTableComposite.COL_TPL_NONE :			{
			if( WPServer.getRulesLibrary().blankRule( target.getParams().getName() ) == null )
			{	return Display.getCurrent().getSystemColor( SWT.COLOR_RED );	}
			return null;
		}
		case WizePanelTableComposite.COL_FIELD_STRENGTH : {
			// The limit is strictly below 15: a strength of 14 turns red, while 15 keeps the
			// default colour.
			if( target.getFieldStrength() < 15 )
			{	return Display.getCurrent().getSystemColor( SWT.COLOR_RED );	}
			return null;
		}
		case WizePanelTableComposite.COL_BATTERY : {
			if( target.getParams().getBatteryLevel() < 15 )
			{	return Display.getCurrent().getSystemColor( SWT.COLOR_RED );	}
			return null;
		}
		default : break;
		}
		return null;
	}

}
