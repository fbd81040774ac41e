/*
 * Small SWT helpers for the IDE: copying a string list into a Combo, rebuilding a recent-entries
 * list from a Combo, and scaling an Image to a fixed size.
 */
package de.tordelia.wizepanel.ide.support;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.PlatformUI;

public class WpIdeUtils {

   /**
    * Appends every item after the existing entries. The combo is not cleared first, so repeated
    * calls add the same strings again.
    */
   public static void updateComboByList(Combo combo, List<String> items)
   {
       for( String item : items) {
           combo.add(item);
       }
   }

   /**
    * Rebuilds list from the combo's items in order, dropping duplicates, then moves the combo's
    * current text to the front. Example: items a, b, a with text c give c, a, b; with text b they
    * give b, a.
    */
   public static void updateListByCombo(List<String> list, Combo combo, int max_size)
   {
       int pos = 0;
       list.clear();
       if(combo.getItemCount() > 0 && pos < max_size) {
           for(String s : combo.getItems()) {
               if(!list.contains(s)) {
                   list.add(pos++, s);
               }
           }
       }
       final String selection = combo.getText();
       if(selection != null && !selection.isEmpty()) {
           if(list.contains(selection)) {
               list.remove(selection);
           }
           list.add(0, selection);
       }
   }
   
   /**
    * Returns a new w by h image with the whole source stretched into it, so the aspect ratio is
    * not kept; null in gives null out. The caller owns the returned Image and must dispose it.
    */
   public static Image resizeImage(Image src_image, int w, int h)
   {
	   if(null == src_image)
		   return null;
	    // Needs an active workbench window to obtain the Display.
	    Image new_image = new Image(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay(), w, h);
	    GC gc = new GC(new_image);
	    gc.setAntialias(SWT.ON);
	    gc.setInterpolation(SWT.HIGH);
	    gc.drawImage(src_image, 0, 0, src_image.getBounds().width, 
	    			src_image.getBounds().height, 0, 0, w, h);
	    // The GC is only needed for drawing and is released before the image is returned.
	    gc.dispose();
	    return new_image;
   }
   
   
}
