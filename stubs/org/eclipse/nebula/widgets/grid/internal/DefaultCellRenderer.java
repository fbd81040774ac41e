/*
 * Stand-in for Nebula's default cell renderer (Nebula is not served by Maven Central). The IDE (003)
 * only extends it and draws every part itself; columns without a renderer are drawn by the SWT Table.
 */
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.GridCellRenderer;

public abstract class DefaultCellRenderer extends GridCellRenderer {
}
