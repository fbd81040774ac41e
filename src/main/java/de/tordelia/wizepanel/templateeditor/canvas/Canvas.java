/*
 * Hosts the template canvas in a scroll pane, with two rulers that are shown in its headers only
 * when enabled. A scale change is pushed to the rulers, the canvas and the preview panel. Before
 * each scale change, the relative scroll position is saved, and it is restored once the scroll bar
 * maximum changes. Each finished scroll update sends the visible area, in template units, to the
 * preview as its selection rectangle. Ctrl plus the mouse wheel zooms through the app, and plain
 * wheel events go to the pane's original wheel handler.
 */
package de.tordelia.wizepanel.templateeditor.canvas;

import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateListener;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * The Canvas is the main View which shows the current template with 
 * surrounding border, scroll bars and optionally the rulers.
 */
public class Canvas extends JScrollPane 
	implements TemplateListener, AdjustmentListener, MouseWheelListener
{
	private static final long serialVersionUID = 0L;
	private final WPTemplates app;
	/**
	 * Receives the visible-area rectangle on every finished scroll adjustment and each scale
	 * change.
	 */
	private CanvasPreviewPanel m_preview; 
	private CanvasPanel m_canvas;
	private CanvasRuler m_ver_ruler;
	private CanvasRuler m_hor_ruler;
	private boolean with_rulers = false;
	private float m_scale = 1.0f;
	private int x_max_pos = 0;
	/**
	 * Scroll fraction saved by setScale, as value divided by (maximum minus visible amount), so
	 * the same spot can be restored after the canvas resizes.
	 */
	private float x_rel_pos;
	private int y_max_pos = 0;
	private float y_rel_pos;
    /**
     * The scroll pane's own wheel handler, captured before this class registers itself; null
     * unless exactly one listener existed.
     */
    private final MouseWheelListener m_orig_wheel_listener;
	
	public Canvas(WPTemplates app, Template tmpl, CanvasPreviewPanel preview) {
		this.app = app;
		m_preview = preview;
		
		setMinimumSize(new Dimension(320, 240));

		tmpl.addTemplateListener(this);
		m_canvas = new CanvasPanel(app, tmpl);
		app.addToolListener(m_canvas);
		m_ver_ruler = new CanvasRuler(CanvasRuler.Orientation.VERTICAL);
		m_hor_ruler = new CanvasRuler(CanvasRuler.Orientation.HORIZONTAL);
		setViewportView(m_canvas);
		setWheelScrollingEnabled(false);
		// Must run before addMouseWheelListener(this), otherwise this object would be among the
		// listeners found.
		MouseWheelListener[] listeners = getMouseWheelListeners();
		if (listeners != null && listeners.length == 1) {
		    m_orig_wheel_listener = listeners[0];
		} else {
		    m_orig_wheel_listener = null;
		}
		addMouseWheelListener(this);
		getHorizontalScrollBar().addAdjustmentListener(this);
		getVerticalScrollBar().addAdjustmentListener(this);
		// Applies the initial scale so the rulers, the preview and the unit increments start out
		// consistent.
		setScale(m_scale);
	}
	
	/**
	 * Tick positions are in template units; each ruler multiplies them by its scale when drawing
	 * the marker.
	 */
	public void setTicks(int x, int y){
		m_hor_ruler.setTickPosition(x);
		m_ver_ruler.setTickPosition(y);
	}
	
	public void setRulers(boolean flag){
		// Guards against swapping the header views when the state is unchanged.
		if (with_rulers == flag){
			return;
		}
		with_rulers = flag;
		if (flag){
			setColumnHeaderView(m_hor_ruler);
			setRowHeaderView(m_ver_ruler);
		} else {
			setColumnHeaderView(null);
			setRowHeaderView(null);
		}
	}

	public void setScale(float scale){
		m_scale = scale;
		JScrollBar bar = getHorizontalScrollBar();
		x_max_pos = bar.getMaximum();		
		// Example: maximum 1000, visible 200, value 400 gives a fraction of 0.5.
		x_rel_pos = ((float)bar.getValue()) / (x_max_pos - bar.getVisibleAmount());
		bar = getVerticalScrollBar();
		y_max_pos = bar.getMaximum();		
		y_rel_pos = ((float)bar.getValue()) / (y_max_pos - bar.getVisibleAmount());
		m_ver_ruler.setScale(m_scale);
		m_hor_ruler.setScale(m_scale);
		m_canvas.setScale(scale);
		m_preview.setScale(scale);
		// At scale 2.0 one scroll step is 20 pixels; below scale 1 it stays at 1 pixel.
		int incr = 1;
		if (m_scale > 0.999f){
			incr = (int)(m_scale * 10);
		}
		getHorizontalScrollBar().setUnitIncrement(incr);
		getVerticalScrollBar().setUnitIncrement(incr);
		// Uses the canvas size as it is at call time.
		m_hor_ruler.setPreferredWidth(m_canvas.getWidth());
		m_ver_ruler.setPreferredHeight(m_canvas.getHeight());
	}
	
	public CanvasPanel canvas(){
		return m_canvas;
	}
	
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Handle only the final adjustment event
		if (e.getValueIsAdjusting() == false) {
			JScrollBar bar = getHorizontalScrollBar();
			// A changed maximum means the canvas was resized by a scale change; with fraction 0.5,
			// maximum 2000 and visible 200, the value becomes 900. The vertical bar is restored
			// only inside this branch.
			if (bar.getMaximum() != x_max_pos){
				x_max_pos = bar.getMaximum();
				bar.setValue((int)(x_rel_pos * (x_max_pos - bar.getVisibleAmount()) 
						));				
				bar = getVerticalScrollBar();
				y_max_pos = bar.getMaximum();
				bar.setValue((int)(y_rel_pos * (y_max_pos - bar.getVisibleAmount()) 
								));
			}
			update_preview();
		}
	}

	private void update_preview() {
		JScrollBar bar_x = getHorizontalScrollBar();
		JScrollBar bar_y = getVerticalScrollBar();
		
		Rectangle r = getViewport().getVisibleRect();
		int x = bar_x.getValue();
		int y = bar_y.getValue();
		// Scroll values are canvas pixels; dividing by the scale and subtracting the 100-unit
		// margin gives template units, so value 300 at scale 2 becomes 50.
		x = (int)(x / m_scale - 100);
		y = (int)(y / m_scale - 100);
		int w = (int)(r.width / m_scale);
		int h = (int)(r.height / m_scale);
		Rectangle new_r = new Rectangle(x, y, w, h);
		m_preview.setSelectionRectangle(new_r);
		return;
	}

	public void setPreviewCenter(int x, int y) {
		// Moves the viewport-sized rectangle up and left by half its size so that the requested
		// template point ends up in the middle of the view.
		Point p = m_canvas.convertTemplate2Canvas(new Point(x, y));
		Rectangle r = getViewport().getBounds();
		p.x -= r.width / 2;
		p.y -= r.height / 2;
		r.setLocation(p);
		m_canvas.scrollRectToVisible(new Rectangle(r));
	}

	// Convert the viewport rectangle to template coordinates
	public Rectangle getCanvasRectangle() {
		int x = (int)(getHorizontalScrollBar().getValue() / m_scale);
		int y = (int)(getVerticalScrollBar().getValue() / m_scale);
		// w and h hold the far right and bottom edges (start plus visible extent), not sizes.
		int w = (int)(getViewportBorderBounds().getWidth() / m_scale + x);
		int h = (int)(getViewportBorderBounds().getHeight() / m_scale + y);
		// Removes the 100-unit margin and clamps to the template bounds, so x1 and y1 are never
		// negative.
		int x1 = x - 100;
		int y1 = y - 100;
		int w1 = w - 100;
		int h1 = h - 100;
		if (x1 < 0) {
			x1 = 0;
		}
		if (w1 > app.template.getWidth()) {
			w1 = app.template.getWidth();
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (h1 > app.template.getHeight()) {
			h1 = app.template.getHeight();
		}
		return new Rectangle(x1, y1, w1, h1);
	}
	
	// Moves the point so that it is not left of or above
	// the visible template area.
	public Point makePointVisible(Point p){
		Rectangle r = getCanvasRectangle();
		if (p.x < r.x) {
			p.x = r.x;
		}
		if (p.y < r.y) {
			p.y = r.y;
		}
		return p;
	}

	@Override
	public void templateModified(Template tmpl, TemplateEvent event) {
		switch (event){
		case NEW_TEMPLATE:
			// A new template re-applies the current scale, which refreshes ruler sizes, the
			// preview and the scroll fractions.
			setScale(m_scale);
			break;
		default:
			break;
		}

	}

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isControlDown()){
            // Negative units mean the wheel moved away from the user, which zooms in.
            if (e.getUnitsToScroll() < 0){
                app.doZoomIn();
            } else {
                app.doZoomOut();
            }
            e.consume();
        } else {
            if (m_orig_wheel_listener != null){
                // Wheel scrolling is switched on only for the delegated call and then switched off
                // again.
                setWheelScrollingEnabled(true);
                m_orig_wheel_listener.mouseWheelMoved(e);
                setWheelScrollingEnabled(false);
            }
        }        
    }
}
