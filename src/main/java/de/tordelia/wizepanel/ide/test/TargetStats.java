/*
 * Holds one Target together with counters for good and bad runs and radio results, an image with
 * its status string, and an optional requested width and height that can be matched against a
 * SelectedContent.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.ide.model.Target;

public class TargetStats {

   public Target target = null;
   public String image = ""; 
   public String image_status = "";
   public int good_runs = 0;
   public int bad_runs = 0;
   public int good_radio = 0;
   public int bad_radio = 0;
   public int width = 0;
   public int height = 0;

   public TargetStats(Target target) {
      this.target = target;
   }

   /**
    * Against a Target argument, equality is by the name in its params; any other object falls back
    * to Object identity.
    */
   public boolean equals(Object obj) {
      if (obj instanceof Target) {
         Target other = (Target) obj;
         return (target.getParams().getName().equals(other.getParams().getName()));
      } else {
         return super.equals(obj);
      }
   }
   
   public int hashCode() {
      return target.getParams().getName().hashCode();
   }

   public boolean customSizeRequested() {
      // Both dimensions must be non-zero; e.g. width 800 with height 0 counts as no custom size.
      if (width != 0 && height != 0) {
         return true;
      }
      return false;
   }

   public boolean isSupportedSize(SelectedContent content) {
      if (width == content.getWidth() && height == content.getHeight()) {
         return true;
      }
      return false;
   }

}
