package de.tordelia.wizepanel.templateeditor.canvas;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.AppSettings;
import de.tordelia.wizepanel.templateeditor.ToolListener;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templateeditor.undo.MoveResizeCommand;
import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateListener;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementEllipse;
import de.tordelia.wizepanel.templates.elements.TemplateElementGraphics;
import de.tordelia.wizepanel.templates.elements.TemplateElementLine;
import de.tordelia.wizepanel.templates.elements.TemplateElementQR;
import de.tordelia.wizepanel.templates.elements.TemplateElementRect;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;

/**
 * This is the *canvas* or the main UI component where one can see
 * the live preview of the template
 */
public class CanvasPanel extends JComponent
    implements TemplateListener, ToolListener
{
    private static final long serialVersionUID = 1L;

    /**
     * the main application
     */
    final private WPTemplates m_app;

    /**
     * creating modus (set/removed by the tool listener)
     */
    public TemplateElement m_new_elem = null;

    private Hashtable<String,TemplateElement> m_new_elements;

    /**
     * labels to be drawn of all elements (or only showing those with a ph.name set)
     */
    private final Map<TemplateElement,Label> m_labels = new HashMap<>();

    /**
     * a invisible element representing the selection rect while
     * we are dragging the mouse to select other elements
     */
    private TemplateElement m_selection_rect;

    /*
     * m_ values are set or unset by the app (WPTemplates) when
     * it is requested that these features should be drawn
     * within the template.
     */
    private boolean m_grid = true;                    // show a grid
    private int m_grid_size = 20;                     // grid size in pixel/user-coordinates
    private Color m_grid_color = Color.LIGHT_GRAY;    // grid color
    private Color m_canvas_color = Color.WHITE;       // color around template
    private float m_scale = 1.0f;                     // scale factor (zoom)
    private boolean m_show_layers = false;            // show layer #
    private boolean m_show_placeholders = false;      // show ph.names if set
    private boolean m_show_helpers = false;           // render text-helpers in templ.elements
    private boolean m_crop_outside = false;           // crop everything outside the template

    /**
     * currently selected element
     */
    private TemplateElement m_sel_elem;

    private final Template m_tpl;

    /**
     * receives MouseEvents while in this component
     */
    private MouseHandler mouse_handler;

    private KeyEvent m_last_key = null;

    private final Font m_sys_font = new Font( Font.MONOSPACED, Font.PLAIN, 12 );

    private Color m_sys_bg = Color.YELLOW;
    private Color m_sys_fg = Color.BLUE;

    private Color m_blending_color = Color.RED;

    private boolean m_control_down = false; // ctrl-key state of the last mouse event

    private final TexturePaint chess_paint;

    public CanvasPanel(WPTemplates app, Template tpl)
    {
        super();
        m_app = app;
        m_tpl = tpl;
        m_tpl.addTemplateListener( this );

        // The panel must be focusable to receive key events. mousePressed grabs focus, so arrow
        // keys and ESC work right after a click.
        setFocusable( true );
        // Focus traversal keys are disabled so that TAB reaches KeyHandler, where it selects the
        // next element, instead of moving focus to another component.
        setFocusTraversalKeysEnabled( false );

        // helper object for selection-rectangle which can be drawn while dragging with the mouse
        m_selection_rect = new TemplateElementText( m_tpl );
        // The selection rectangle is never added to the template. It keeps canvas coordinates
        // (scaled, without the 100 border) and is drawn straight onto the screen graphics in
        // paintComponent.
        m_selection_rect.setHelpBorder( true );

        BufferedImage factoryImage = WPApp.getFactoryImage("chessboard.png");
        chess_paint = new TexturePaint(factoryImage, new Rectangle(0, 0, factoryImage.getWidth(), factoryImage.getHeight()));

        // Each tool id maps to one prototype element. toolChanged picks it, mousePressed and
        // mouseDragged reshape it, and create_new_element adds a clone, so one prototype serves
        // every element drawn with that tool.
        m_new_elements = new Hashtable<>();
        m_new_elements.put( "tool.rect", new TemplateElementRect( m_tpl ));
        m_new_elements.put( "tool.qr", new TemplateElementQR( m_tpl ));
        m_new_elements.put( "tool.line", new TemplateElementLine( m_tpl ));
        m_new_elements.put( "tool.ellipse", new TemplateElementEllipse( m_tpl ));

        {
            TemplateElementText new_text = new TemplateElementText(m_tpl);

            new_text.setAttribute("attr.font", WpTemplateUtils.font2str(new Font( "Serif", Font.PLAIN, 12)));
            new_text.setAttribute("attr.text", WPApp.tr("attr.text"));
            new_text.setHelpBorder( true );
            m_new_elements.put( "tool.text", new_text );
        }

        m_new_elements.put( "tool.graphics", new TemplateElementGraphics( m_tpl ));

        {
            TemplateElementTimetable new_text = new TemplateElementTimetable( m_tpl );
            new_text.setAttribute( "attr.time.font", WpTemplateUtils.font2str( new Font( "Arial", Font.BOLD, 20)));
            new_text.setAttribute( "attr.event.font", WpTemplateUtils.font2str( new Font( "Arial", Font.PLAIN, 18)));
            new_text.setAttribute( "attr.events_data", WPApp.tr("attr.event_json"));
            new_text.setHelpBorder( false );
            m_new_elements.put( "tool.timetable", new_text );
        }

        mouse_handler = new MouseHandler();
        addMouseListener( mouse_handler );
        addMouseMotionListener( mouse_handler );
        addKeyListener( new KeyHandler());
    }

    public void showLayers( boolean show ) {
        m_show_layers = show;
        repaint();
    }

    public void showPlaceholders( boolean show ) {
        m_show_placeholders = show;
        repaint();
    }

    public void showHelpers( boolean show ) {
        m_show_helpers = show;
        repaint();
    }

    public void cropOutside( boolean show ) {
        m_crop_outside = show;
        repaint();
    }

    public void setScale( float scale ) {
        m_scale = scale;
        // The preferred size includes a 100-unit border on each side of the template, all scaled.
        // For example, an 800x600 template at scale 1.5 gives 1500x1200.
        int w = (int)((m_tpl.getWidth()+200)*m_scale);
        int h = (int)((m_tpl.getHeight()+200)*m_scale);
        setPreferredSize( new Dimension( w, h ));
        setSize( getPreferredSize());
        revalidate();
        repaint();
    }

    public void setGrid( boolean grid ) {
        m_grid = grid;
        repaint();
    }

    public void setGridSize( int size ) {
        m_grid_size = size;
        repaint();
    }

    public int gridSize() {
        return m_grid_size;
    }


    /**
     * @return true if ctrl-key is pressed or if the application has
     *   grid-snapping enabled
     */
    private boolean snapToGrid()
    {
        // The ctrl state is the one recorded from the latest mouse event, so pressing ctrl alone
        // does not change snapping until the mouse moves.
        return m_control_down || m_app.snapToGrid();
    }

    /**
     * paint the custom canvas view
     * @param canvas
     */
    @Override
    protected void paintComponent(final Graphics canvas )
    {
        Graphics2D g2outside = (Graphics2D)canvas;

        float border = 100.0f;

        // The template origin sits 100 template units right of and below the component origin,
        // which is 200 pixels at scale 2. convertCanvas2Template and convertTemplate2Canvas assume
        // the same border.
        g2outside.translate( border*m_scale, border*m_scale );

        int w = (int)(m_tpl.getWidth() * m_scale);
        int h = (int)(m_tpl.getHeight() * m_scale);

        if( m_tpl.backgroundColor() == null ) {
            if( chess_paint != null ) {
                g2outside.setPaint( chess_paint );
                g2outside.fillRect( 0, 0, w, h );
            }
        } else {
            g2outside.setColor( m_tpl.backgroundColor() );
            g2outside.fillRect( 0, 0, w, h );
        }
        g2outside.setColor( m_canvas_color );



        if( m_grid ) {
            g2outside.setColor( m_grid_color );
            int scaled_gs = (int)(m_grid_size * m_scale);
            // Lines start one grid step in and stop before the template edge, so no line is drawn
            // on the template's outline.
            for( int x = scaled_gs; x < w; x += scaled_gs )
                g2outside.drawLine( x, 0, x, h );
            for( int y = scaled_gs; y < h; y += scaled_gs )
                g2outside.drawLine( 0, y, w, y );
        }

        // create image which will be rendered afterwards
        // large enough for complete canvas-area = scaled-w + 2*100
        BufferedImage template_image = new BufferedImage((int) ((float) getWidth() / m_scale), (int) ((float) getHeight() / m_scale), BufferedImage.TYPE_INT_ARGB);
        // Elements are rendered at 100% into an unscaled image sized as the component divided by
        // the scale, so once scaled it covers the whole component. The extra 100 translation puts
        // the template origin inside the image's border.
        Graphics2D g2inside = template_image.createGraphics();
        g2inside.translate( 100, 100 ); // not scaled
        for( int i=0; i<m_tpl.elements(); i++ )
            m_tpl.getElementAt(i).draw( g2inside, true, m_show_helpers );

        if( m_crop_outside ) {
            Composite prev = g2inside.getComposite();
            // The crop mask is four red, 80% opaque rectangles filling the 100-unit border left
            // of, right of, above and below the template. The left and right strips also cover the
            // corners.
            g2inside.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.8f ));
            g2inside.setColor( m_blending_color );
            g2inside.fill( new Rectangle2D.Float( -100, -100, 100, m_tpl.getHeight()+200 ));
            g2inside.fill( new Rectangle2D.Float( m_tpl.getWidth(), -100, 100, m_tpl.getHeight()+200 ));
            g2inside.fill( new Rectangle2D.Float( 0, -100, m_tpl.getWidth(), 100 ));
            g2inside.fill( new Rectangle2D.Float( 0, m_tpl.getHeight(), m_tpl.getWidth(), 100 ));
            g2inside.setComposite( prev );
        }

        // The prototype is drawn only while it is being dragged out, on top of the existing
        // elements and the crop mask.
        if( mouse_handler.isCreating()
            && m_new_elem != null )
            m_new_elem.draw( g2inside, true, true );


        g2outside.setRenderingHint(  RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_OFF );
        // After scaling, drawing the image at -100,-100 cancels the border translation already
        // applied as border*m_scale pixels. This puts image point (100,100) on the template
        // origin.
        g2outside.scale( m_scale, m_scale );

        // scale image (which includes the 100px border too!) onto canvas
        g2outside.drawImage( template_image, null, -100, -100 );
        // The scale is undone before handles, labels and the selection rectangle are drawn, so
        // these use screen-size strokes and fonts while still offset by the border. Their
        // positions are converted with template2canvas or m_scale instead.
        g2outside.scale( 1.0f/m_scale, 1.0f/m_scale );



        // interactive elements (eg. handles) on top of template
        LinkedList<TemplateElement> selection = m_tpl.getSelectedElements();
        g2outside.setStroke(new BasicStroke());
        // The reference element gets its own handle colour. Its anchor drives multi-element moves
        // in set_selected_pos.
        for( int i=0; i<selection.size(); i++ )
            selection.get(i).drawHandles( g2outside, m_scale, (selection.get(i) == m_tpl.getReferenceElement() ? AppSettings.referenceHandleColor() : AppSettings.handleColor()));

        // show extra hints (overlays) eg. layers, placeholder names etc.
        g2outside.setFont( m_sys_font );
        FontMetrics fm = g2outside.getFontMetrics();

        // Labels are rebuilt on every paint, and the mouse handler hit-tests against this map, so
        // clicks on labels follow what was last painted. When both overlays are on, a placeholder
        // name is appended to the element's layer label instead of getting a second label.
        m_labels.clear();

        if( m_show_layers ) {
            for( int i=0; i<m_tpl.elements(); i++ ) {
                TemplateElement e = m_tpl.getElementAt( i );
                MouseHandle a = e.getAnchorHandle();
                // The label sits 10 pixels up and left of the anchor in screen pixels, whatever
                // the zoom.
                int x = template2canvas( a.getX())-10;
                int y = template2canvas( a.getY())-10;
                Label l = new Label( e, Integer.toString(e.layer()), m_sys_bg, m_sys_fg, x, y, fm );
                m_labels.put( e, l );
            }
        }
        if( m_show_placeholders ) {
            for( int i=0; i<m_tpl.elements(); i++ ) {
                TemplateElement e = m_tpl.getElementAt( i );
                String name = e.getPlaceholderName();
                if( name == null || name.length() == 0 )
                    continue;

                if( !m_labels.containsKey( e )) {
                    MouseHandle anchor = e.getAnchorHandle();
                    int x = template2canvas( anchor.getX())-10;
                    int y = template2canvas( anchor.getY())-10;
                    Label l = new Label( e, name, m_sys_bg, m_sys_fg, x, y, fm );
                    m_labels.put( e, l );
                } else {
                    Label l = m_labels.get( e );
                    l.addText( name, fm );
                }
            }
        }

        for (Label l : m_labels.values())
        {
            l.draw(g2outside, m_tpl.isElementSelected(l.getElement()));
        }

        // we are dragging the mouse while selecting -> show selection rectangle
        if( mouse_handler.isSelecting())
            m_selection_rect.draw( g2outside, true, false );
    }

    /**
     * convert template-coordinates into canvas/screen coordinates
     * which will be influenced by the zoom-scale factor of this component
     */
    public int template2canvas( int tc ) {
        // No border offset is added here. The result suits graphics already translated by the
        // border, as in paintComponent. Example: 50 at scale 2 gives 100.
        return (int)(tc * m_scale);
    }


    /**
     * Moves the whole selection so that the reference element's anchor lands on x,y, snapped if
     * enabled. Every selected element is shifted by the same delta, so their layout is kept. With
     * grid 20, x 33 rounds to 40 and x -7 to 0. A zero delta returns without touching any element.
     */
    private void set_selected_pos( int x, int y )
    {
        if( snapToGrid() ) {
            x = Math.round( x / (float)m_grid_size ) * m_grid_size;
            y = Math.round( y / (float)m_grid_size ) * m_grid_size;
        }

        MouseHandle a = m_tpl.getReferenceElement().getAnchorHandle();
        int dx = x - a.getX();
        int dy = y - a.getY();
        if( dx == 0 && dy == 0 )
            return;

        LinkedList<TemplateElement> selected = m_tpl.getSelectedElements();

        for( int i=0; i<selected.size(); i++ ) {
            TemplateElement e = selected.get(i);
            a = e.getAnchorHandle();
            e.setHandle( a, a.getX() + dx, a.getY() + dy, true );
        }
    }

    public Point getMouseClickPosition() {
        return mouse_handler.getMouseClickPosition();
    }

    private void create_new_element( TemplateElement new_e )
    {
        // The prototype is cloned so it stays unchanged for the next element drawn with the same
        // tool.
        TemplateElement e = m_tpl.cloneElement( new_e );

        boolean graphics = false;
        if( new_e instanceof TemplateElementGraphics ) {
            graphics = true;
            // If choosing the image fails, an error is shown, but the element is still added when
            // its size is valid.
            try {
                e.setAttribute( "attr.image_name", m_app.chooseImage());
                e.setAttribute( "attr.fit_to_rect", WpUtils.bool2str(true));
            }
            catch( Exception ex ) {
                JOptionPane.showMessageDialog(this, WPTemplates.tr("err_img_open"), WPTemplates.tr("Error"), JOptionPane.ERROR_MESSAGE );               
            }
        }

        // An element dragged out with an invalid size is dropped, yet the tool switch below
        // happens either way. A drag up or left leaves a negative size from setSize, and normalize
        // runs on it before rebuild.
        if( e.isValidSize()) {
            e.normalize();
            e.rebuild();
            m_tpl.addElement( e, true, true, true );
        }
        m_app.setSelectTool( graphics );
    }

    /**
     * change the cursor depending on the state of the
     * selectable tools
     *
     * @param tool_id
     */
    @Override
    public void toolChanged( String tool_id ) {
        // A tool id without a prototype leaves m_new_elem null, so mousePressed will not start
        // drawing.
        if( m_new_elements.containsKey( tool_id ))
            m_new_elem = m_new_elements.get( tool_id );
        else
            m_new_elem = null;

        if( m_app.isSelectTool()) {
            if( m_app.isCopyFormatTool())
                setCursor( Txt.getCursorCopyFormat());
            else
                setCursor( Txt.cursor_select );
        } else
            setCursor( Txt.cursor_draw );
    }

    public TemplateElement getNewElement() {
        return m_new_elem;
    }

    /**
     * receives a signal from underlying template while it changes something
     *
     * @param tpl
     * @param changes
     */
    @Override
    public void templateModified( Template tpl, TemplateListener.TemplateEvent changes )
    {
        switch( changes ) {
            case NEW_SELECTED:
                m_sel_elem = tpl.getSelectedElement();
                break;

            case NEW_TEMPLATE:
                m_sel_elem = null;
                // Unlike setScale, this size ignores the current zoom.
                int w = tpl.getWidth()+200;
                int h = tpl.getHeight()+200;
                setPreferredSize( new Dimension( w, h ));
                revalidate();
                break;

            default:
                break;
        }

        repaint(); // do so even if we dont have handled changes
    }

    private enum MouseAction { NONE, SELECTING, MOVE_RESIZE_BY_HANDLE, MOVING_SELECTED, DRAWING_NEW, CANVAS_DRAGGING }

    public Point convertTemplate2Canvas( Point p ) {
        // The 100-unit border is added before scaling, giving component pixels. For example,
        // (50,20) at scale 2 gives (300,240).
        return new Point( (int)((p.x+100)*m_scale),
                          (int)((p.y+100) * m_scale));
    }

    private class KeyHandler extends KeyAdapter
    {
        /**
         * [TAB] selects the next template element
         * [1] show the canvas use 100%
         * [+] increase zoom by step
         * [-] decrease zoom by step
         * [ESC] cancel current operation (eg. cancel creating element)
         * [left|right|up|down] moves current selected element(s) by pixel/pixel
         */
        @Override
        public void keyPressed(final KeyEvent evt )
        {
            int kc = evt.getKeyCode();

            switch( kc ) {
                case KeyEvent.VK_TAB:
                    m_tpl.selectNextElement();
                    return;

                case KeyEvent.VK_ESCAPE:
                    mouse_handler.cancel();
                    return;

                case KeyEvent.VK_PLUS:
                    m_app.doZoomIn();
                    return;

                case KeyEvent.VK_MINUS:
                    m_app.doZoomOut();
                    return;

                case KeyEvent.VK_1:
                    m_app.do_view_zoom_1();
                    return;
            }

            if( kc == KeyEvent.VK_RIGHT || kc == KeyEvent.VK_LEFT || kc == KeyEvent.VK_UP || kc == KeyEvent.VK_DOWN )
            {
                // The arrow event is consumed even when nothing moves, so no other handler acts on
                // it.
                evt.consume();
                if( m_tpl.getSelectedElements().isEmpty())
                    return;

                if( !m_tpl.allSelectedMoveable())
                    return; // we cant move these -> silent ignore

                int dx = 0, dy = 0;

                switch( evt.getKeyCode())
                {
                case KeyEvent.VK_LEFT:
                    dx = -1;
                    break;

                case KeyEvent.VK_UP:
                    dy = -1;
                    break;

                case KeyEvent.VK_RIGHT:
                    dx = 1;
                    break;

                case KeyEvent.VK_DOWN:
                    dy = 1;
                    break;

                default:
                    return;
                }

                // Each element is moved first. Its undo step then records the position before the
                // move, a.getX()-dx. The second argument to elementsMoved is true when the
                // previous arrow key had the same key code. Only arrow keys update m_last_key.
                MoveResizeCommand action = new MoveResizeCommand();
                for( TemplateElement e : m_tpl.getSelectedElements()) {
                    MouseHandle a = e.getAnchorHandle();
                    e.setHandle( a, a.getX() + dx, a.getY() + dy, true );
                    MoveResizeCommand simple_action = new MoveResizeCommand( e, a, a.getX()-dx, a.getY()-dy, true );
                    action.addChild( simple_action );
                }
                m_app.elementsMoved( action, m_last_key != null && evt.getKeyCode() == m_last_key.getKeyCode());
                m_last_key = evt;
                repaint();
            }
        }
    }

    /**
     * receives all user-events (when in this-component) and lets the
     * user select/create/modify elements of the template
     *
     */
    private class MouseHandler extends MouseInputAdapter
    {
        /**
         * The object needs to know the point where the user clicks onto. This information
         * will be required when the user wants to add/paste an element onto the current
         * mouse position.
         * For that it is saved (in template coordinates) while the user presses the
         * right-mouse-button and NOT when he drags the selection.
         */

        /**
         * The size of our 'net' we create while the user clicks into the template and
         * we look later which elements are (closely) bound to this net.
         */
        private int netS = 6;

        /**
         * rectangle to find element within
         */
        private Rectangle net = new Rectangle( netS, netS );

        private MouseHandle selectedHandle = null;

        private MouseAction current_action = MouseAction.NONE;

        private Point dragging_from = new Point();

        /**
         * contains the offset if a handle of a selected element was grabbed and dragged for example
         */
        private Point dragging_offset = new Point();

        private Point m_last_click_pos = new Point();

        /**
         * This initializer fills m_popup_lock, m_alignment_menu and m_layer_menu as a side effect.
         * Field initializers run in declaration order, so giving one of those later fields its own
         * initializer would overwrite what was set here. The same holds for m_edit_paste, which is
         * set by the initializer of m_template_popup.
         */
        private final JPopupMenu m_element_popup = create_popup_element();
        private JCheckBoxMenuItem m_popup_lock;
        private JMenu m_alignment_menu;
        private JMenu m_layer_menu;

        /**
         * popup-context menu for the template-area when no
         * element is selected (eg. paste only)
         */
        private final JPopupMenu m_template_popup = create_popup_template();
        private JMenuItem m_edit_paste;

        public MouseHandler() {}

        private JPopupMenu create_popup_element()
        {
            // popup menu for the selected elements
            m_alignment_menu = m_app.createAlignmentMenu();
            m_layer_menu = m_app.createLayerMenu();

            JMenuItem cut = new JMenuItem( WPApp.tr( "edit.cut" ));
            cut.setActionCommand( "edit.cut" );
            cut.addActionListener( m_app );
            cut.setIcon( WPApp.getFactoryIcon("small/edit-cut.png") );

            JMenuItem copy = new JMenuItem( WPApp.tr( "edit.copy" ));
            copy.setActionCommand( "edit.copy" );
            copy.addActionListener( m_app );
            copy.setIcon( WPApp.getFactoryIcon( "small/edit-copy.png" ));

            JMenuItem delete = new JMenuItem( WPApp.tr( "edit.delete" ));
            delete.setActionCommand( "edit.delete" );
            delete.addActionListener( m_app );
            delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            delete.setIcon( WPApp.getFactoryIcon("small/edit-delete.png") );

            m_popup_lock = new JCheckBoxMenuItem( WPApp.tr( "edit.lock-all" ));
            m_popup_lock.setActionCommand( "edit.lock-all" );
            m_popup_lock.addActionListener( m_app );

            JPopupMenu result = new JPopupMenu();
            result.add( m_alignment_menu );
            result.add( m_layer_menu );
            result.add( cut );
            result.add( copy );
            result.addSeparator();
            result.add( delete );
            result.addSeparator();
            result.add( m_popup_lock );

            return result;
        }

        private JPopupMenu create_popup_template()
        {
            m_edit_paste = new JMenuItem( WPApp.tr( "edit.paste" ));
            m_edit_paste.setActionCommand( "edit.paste" );
            m_edit_paste.addActionListener( m_app );
            m_edit_paste.setIcon( WPApp.getFactoryIcon( "small/edit-paste.png" ));

            JMenuItem props = new JMenuItem( WPApp.tr( "file.properties" ));
            props.setActionCommand( "file.properties" );
            props.addActionListener( m_app );
            props.setIcon( WPApp.getFactoryIcon( "small/document-properties.png"));

            JPopupMenu tpl_result = new JPopupMenu();
            tpl_result.add( m_edit_paste );
            tpl_result.addSeparator();
            tpl_result.add( props );
            return tpl_result;
        }

        /**
         * @return true if the user has clicked to open a new element on the template
         * and the user currently pull the lines and resizes it
         */
        public boolean isCreating() {
            return current_action == MouseAction.DRAWING_NEW;
        }

        /**
         * @return true if the user has clicked the mouse button but not onto an object
         * but has opened a selection element and the user currently pull lines to set the
         * selection size
         */
        public boolean isSelecting() {
            return current_action == MouseAction.SELECTING;
        }

        /**
         * @return the last position where the user has clicked
         */
        public Point getMouseClickPosition() {
            return m_last_click_pos;
        }

        /**
         * Convert the scaled point p from the canvas coordinates to the
         * current template coordinates.
         *
         * @param p is the current MouseEvent#getPoint (absolute canvas coords)
         * @return p converted to the template coordinates and zoom 100%
         */
        private Point convertCanvas2Template( Point p ) {
            // This is the inverse of convertTemplate2Canvas: divide by the scale, then remove the
            // border. For example, 300 at scale 2 gives 50.
            return new Point( (int)(p.x/m_scale - 100), (int)(p.y/m_scale - 100));
        }

        /**
         * track the mouse even if no dragging (button) is active -> inform
         * the application (WPTemplates) so it can be shown in the toolbar
         */
        @Override
        public void mouseMoved( MouseEvent evt )
        {
            // The cursor follows this priority: a handle of the selected element, then any
            // selected element under the net, then a label. Otherwise the tool's default cursor is
            // shown. The copy-format tool skips all three checks.
            Point p = convertCanvas2Template( evt.getPoint());
            m_control_down = evt.isControlDown();
            m_app.showMousePos( p.x, p.y );

            // only the select tool tracks handles and cursors
            if( !m_app.isSelectTool())
                return;

            if( m_sel_elem != null )
                update_mouse_handle( p );

            if( !m_app.isCopyFormatTool())
            {
                if( selectedHandle != null ) {
                    setCursor( selectedHandle.cursor());
                    return;
                }

                // 1) first check if the mouse is with within the net
                // of the currently selected elements
                net.setFrameFromCenter( p.getX(), p.getY(), p.getX()+netS/2, p.getY()+netS/2 );
                for( TemplateElement e : m_tpl.getSelectedElements()) {
                    if( e.intersects( net )) {
                        setCursor( Txt.cursor_move );
                        return;
                    }
                }

                // (2) or within the ph-name label
                int cx = template2canvas( p.x );
                // Label bounds are in pixels relative to the border-translated graphics. p is
                // converted with template2canvas, which adds no border, to match.
                int cy = template2canvas( p.y );
                for( Label l : m_labels.values())
                {
                    if( l.contains( cx, cy ))
                    {
                        // inside -> show move cursor
                        setCursor( Txt.cursor_move );
                        return;
                    }
                }
            }

            if( m_app.isCopyFormatTool())
                setCursor( Txt.getCursorCopyFormat());
            else
                setCursor( Txt.cursor_select );
        }

        /**
         * user targets an element beside necessary handles or opens
         * a fresh element on the canvas
         */
        @Override
        public void mousePressed(final MouseEvent evt )
        {
            // The middle button pans with any tool, and a left double-click opens the properties.
            // With the select tool, a press selects and then starts a handle drag, a move or a
            // marquee. With a drawing tool it starts a new element. A right-click shows a popup.
            Point p = convertCanvas2Template( evt.getPoint());
            m_control_down = evt.isControlDown();
            grabFocus();

            if( evt.getButton() == MouseEvent.BUTTON2 ) {
                // middle mouse button to drag the canvas
                current_action = MouseAction.CANVAS_DRAGGING;
                dragging_from.setLocation( evt.getPoint());
                return;
            }

            if( evt.getClickCount() > 1 && evt.getButton() == MouseEvent.BUTTON1 ) {
                m_app.do_edit_props();
                return;
            }

            if( m_app.isSelectTool())
            {
                // (1) if we are not on a handle, select an element

                if( selectedHandle == null ) {
                    // (2) look for an element directly on ph.name-label
                    TemplateElement elem = find_element_by_label( template2canvas( p.x ), template2canvas( p.y ));
                    if( elem == null )
                    {
                        // The net is a netS-sized square centred on the click. For p=(50,50) it
                        // spans 47..53 on both axes.
                        net.setFrameFromCenter( p.getX(), p.getY(), p.getX()+netS/2, p.getY()+netS/2 );
                        elem = m_tpl.getElement( net );
                    }

                    if( evt.isShiftDown()) {
                        if( elem != null )
                            m_tpl.toggleSelection( elem );
                    } else {
                        // Clicking an element that is already selected keeps the selection and
                        // only makes it the reference element, so a multi-selection can be dragged
                        // by any of its members.
                        if( m_tpl.isElementSelected( elem )) {
                            m_tpl.setReferenceElement( elem );
                        } else {
                            m_tpl.selectElement( elem );
                        }
                    }

                    // The handle is looked up again because the selection may have just changed.
                    // selectedHandle then decides below between resizing and moving.
                    if( m_sel_elem != null )
                        update_mouse_handle( p );

                    // The copy-format tool stops after selecting, so no drag, marquee or popup
                    // follows.
                    if( m_app.isCopyFormatTool())
                        return;
                }

                {
                    // grab + move a handle of the selected element

                    if( evt.getButton() == MouseEvent.BUTTON1 )
                    {
                        if( selectedHandle != null )
                        {
                            // dragging_from keeps the handle's original position. mouseReleased
                            // uses it for undo and cancel uses it for restoring.
                            dragging_offset.x = p.x - selectedHandle.getX();
                            dragging_offset.y = p.y - selectedHandle.getY();
                            dragging_from.setLocation( selectedHandle.getPosition());
                            current_action = MouseAction.MOVE_RESIZE_BY_HANDLE;
                            setCursor( selectedHandle.cursor());
                        }
                        else
                        {
                            // If a selection exists after the click, a press off any handle starts
                            // a move, even away from the selected elements. The marquee only
                            // starts when nothing is selected. If any selected element is locked,
                            // the press does nothing.
                            if( !m_tpl.getSelectedElements().isEmpty())
                            {
                                if( m_tpl.allSelectedMoveable())
                                {
                                    // move the element
                                    MouseHandle a = m_tpl.getReferenceElement().getAnchorHandle();
                                    // dragging_offset keeps the grab point relative to the
                                    // reference anchor, so the elements do not jump to the
                                    // pointer. dragging_from keeps the press point for undo and
                                    // cancel.
                                    dragging_offset.x = p.x - a.getX();
                                    dragging_offset.y = p.y - a.getY();
                                    dragging_from.setLocation( p );
                                    current_action = MouseAction.MOVING_SELECTED;
                                    setCursor( Txt.cursor_move );
                                }
                                return;
                            }

                            // wasn't on a handle -> create a new 'selection-helper-rect'
                            m_selection_rect.setPosition( (int)(p.x * m_scale), (int)(p.y * m_scale));
                            // The marquee origin is stored in scaled pixels without the border,
                            // matching how mouseDragged sizes it and how paintComponent draws it.
                            current_action = MouseAction.SELECTING;
                        }
                    }
                }
            }
            else if( m_new_elem != null )
            {
                current_action = MouseAction.DRAWING_NEW;
                // Only the start point is snapped here. mouseDragged snaps the size, so both
                // corners land on the grid while snapping stays on.
                int x = p.x;
                int y = p.y;
                if( snapToGrid()) {
                    x = Math.round( x / (float)m_grid_size ) * m_grid_size;
                    y = Math.round( y / (float)m_grid_size ) * m_grid_size;
                }

                m_new_elem.setPosition( x, y );
                m_new_elem.setSize( 0, 0 );
                return;
            }

            // A right-click gets here with the select tool, after selecting under the pointer, or
            // with a drawing tool that has no prototype. The click position is only saved for the
            // template popup, to paste at that spot.
            if( evt.getButton() == MouseEvent.BUTTON3 ) {
                int num = m_tpl.getSelectedElements().size();
                if( num == 0 ) {
                    m_last_click_pos.setLocation( p );
                    m_edit_paste.setEnabled( m_app.canPaste());
                    m_template_popup.show( evt.getComponent(), evt.getX(), evt.getY());
                } else {
                    if( num == 1 ) {
                        m_popup_lock.setSelected( !m_tpl.getSelectedElement().isMoveable());
                    }
                    // Locking is offered for exactly one element, showing its current lock state.
                    // Alignment is enabled only for several elements.
                    m_popup_lock.setEnabled( num == 1 );
                    m_alignment_menu.setEnabled( num != 1 );
                    m_element_popup.show( evt.getComponent(), evt.getX(), evt.getY());
                }
                return;
            }
        }  // end-of-mouse-pressed()

        /**
         * we are currently dragging the selected element somewhere and we just
         * need to adjust it now
         *
         * @param evt
         */
        @Override
        public void mouseDragged( final MouseEvent evt )
        {
            Point p = convertCanvas2Template( evt.getPoint());
            m_app.showMousePos( p.x, p.y );
            m_control_down = evt.isControlDown();

            switch( current_action ) {
                case MOVE_RESIZE_BY_HANDLE: {
                    // x,y is the handle's new position: the pointer minus the grab offset, so the
                    // handle keeps its distance to the pointer.
                    int x = p.x - dragging_offset.x;
                    int y = p.y - dragging_offset.y;
                    if( snapToGrid() ) {
                        x = Math.round(x / (float) m_grid_size) * m_grid_size;
                        y = Math.round(y / (float) m_grid_size) * m_grid_size;
                    }
                    m_sel_elem.setHandle( selectedHandle, x, y, false );
                    repaint();
                    break;
                }

                case MOVING_SELECTED:
                    set_selected_pos( p.x - dragging_offset.x, p.y - dragging_offset.y );
                    repaint();
                    break;

                case DRAWING_NEW: {
                    // The size is the signed distance from the start point, so dragging up or left
                    // gives negative values. For a line, dx 30 and dy 40 report a length of 50.
                    int dx = p.x - m_new_elem.getX();
                    int dy = p.y - m_new_elem.getY();
                    if( snapToGrid() ) {
                        dx = Math.round(dx / (float) m_grid_size) * m_grid_size;
                        dy = Math.round(dy / (float) m_grid_size) * m_grid_size;
                    }
                    String status;
                    if( m_new_elem.type().equals( "tool.line" )) {
                        int len = (int)Math.sqrt( dx*dx + dy*dy );
                        status = WPApp.tr( "new_length", new String[] { WPApp.tr( m_new_elem.type()), Integer.toString(len) });
                    } else {
                        status = WPApp.tr( "new_size", new String[] { WPApp.tr( m_new_elem.type()), Integer.toString(Math.abs(dx)), Integer.toString(Math.abs(dy)) });
                    }
                    m_app.showStatusMessage( status, -1 );
                    m_new_elem.setSize( dx, dy );
                    m_new_elem.rebuild();
                    repaint();
                }
                break;

                case CANVAS_DRAGGING: {
                    // move canvas if possible
                    int dx = -(int) (evt.getX() - dragging_from.getX());
                    int dy = -(int) (evt.getY() - dragging_from.getY());
                    dragging_from = evt.getPoint();
                    dragging_from.x += dx;
                    dragging_from.y += dy;
                    Rectangle vr = getVisibleRect();
                    vr.x += dx;
                    vr.y += dy;
                    scrollRectToVisible(vr);
                }
                break;

                // Width and height are the pointer in scaled pixels, minus the scaled border and
                // the marquee origin. They stay signed here and are made positive on release.
                case SELECTING: {
                    // modify selection rectangle
                    int sx = (int) (evt.getX()-100*m_scale);
                    int sy = (int) (evt.getY()-100*m_scale);
                    sx -= m_selection_rect.getX();
                    sy -= m_selection_rect.getY();
                    m_selection_rect.setSize( sx, sy );
                    repaint();
                }
                break;

                default:
                case NONE:
                    break;
            } // end-of-switch()

            // keep the mouse position visible
            scrollRectToVisible( new Rectangle( evt.getX()-10, evt.getY()-10, 20, 20 ));
        } // end-of-mouseDragged

        /**
         * finish the current mouse action (eg. end marquee mode)
         *
         * @param evt
         */
        @Override
        public void mouseReleased(final MouseEvent evt )
        {
            // Every release clears the status message, the grabbed handle and the current action,
            // whatever was in progress.
            Point p = convertCanvas2Template( evt.getPoint());
            m_control_down = evt.isControlDown();

            switch( current_action )
            {
                case MOVE_RESIZE_BY_HANDLE:
                    // Only a handle drag of at least one unit is recorded. dragging_from is the
                    // handle's position at the press.
                    if( dragging_from.distance( selectedHandle.getPosition()) >= 1.0 ) {
                        m_app.elementMovedResized( m_sel_elem, selectedHandle, (int) dragging_from.getX(), (int) dragging_from.getY(), false );
                        m_sel_elem.normalize();
                    }
                    break;

                case MOVING_SELECTED:
                    if( dragging_from.distance( p ) >= 1.0 )
                    {
                        MouseHandle a = m_tpl.getReferenceElement().getAnchorHandle();
                        // _x,_y is the total move of the reference anchor: its current position
                        // minus where it was at the press. Example: pressed at 50 with the anchor
                        // at 40 gives offset 10. If the anchor is now at 100, _x is 60, and each
                        // element's old x is its current x minus 60.
                        int _x = a.getX() - (dragging_from.x - dragging_offset.x);
                        int _y = a.getY() - (dragging_from.y - dragging_offset.y);

                        MoveResizeCommand action = new MoveResizeCommand();
                        for( TemplateElement e : m_tpl.getSelectedElements()) {
                            a = e.getAnchorHandle();
                            int old_x = a.getX() - _x;
                            int old_y = a.getY() - _y;

                            // 'old_x' and 'old_y' are the original element position, calculated
                            //  by subtracting the moved delta from the current pos. If we have more
                            //  than 1 element to move each element needs its own action
                            //  to be undo-able
                            MoveResizeCommand simple_action = new MoveResizeCommand( e, a, old_x, old_y, true );
                            action.addChild( simple_action );

                            // Normalizing happens after the undo entry has taken the element's
                            // current anchor.
                            e.normalize();
                        }
                        m_app.elementsMoved( action, false );
                    }
                    break;

                case DRAWING_NEW:
                    // The clone is added only if it has a valid size. The prototype keeps its last
                    // shape until the next press resets it.
                    create_new_element( m_new_elem );
                    break;

                case SELECTING:
                {
                    // calculate selection-rectangle and select elements within
                    int sx = m_selection_rect.getX();
                    int sy = m_selection_rect.getY();
                    int sw = m_selection_rect.getWidth();
                    int sh = m_selection_rect.getHeight();
                    // A marquee dragged up or left has a negative size. It is flipped to a
                    // positive rectangle before converting from scaled pixels to template units.
                    if( sw < 0 ) {
                        sx += sw;
                        sw = -sw;
                    }
                    if( sh < 0 ) {
                        sy += sh;
                        sh = -sh;
                    }

                    sx = (int)(sx / m_scale);
                    sy = (int)(sy / m_scale);
                    sw = (int)(sw / m_scale);
                    sh = (int)(sh / m_scale);

                    if( sw == 0 || sh == 0 ) {
                        // no selection-rectangle was chosen (eg. a single click only)
                        // grab a smaller rect around the mouse-click position
                        net.setFrameFromCenter( p.getX(), p.getY(), p.getX()+netS/2, p.getY()+netS/2 );
                    } else
                        net.setBounds( sx, sy, sw, sh );

                    // A marquee only starts with an empty selection, so toggling selects every
                    // element found.
                    LinkedList<TemplateElement> list = m_tpl.getElements( net );
                    for( TemplateElement e: list )
                        m_tpl.toggleSelection( e );

                    m_selection_rect.setSize( 0, 0 );
                    repaint();
                }
                break;

                default:
                    break;
            }
            m_app.showStatusMessage( null, -1 );
            selectedHandle = null;
            current_action = MouseAction.NONE;
        }

        /**
         * stop all current drag activities and reset it to it previous state
         */
        public void cancel()
        {
            // Restores the state from before the press. A grabbed handle returns to dragging_from,
            // and a moved selection has its reference anchor set back to its press position,
            // shifting the others with it. m_new_elem is cleared for every action, so drawing
            // stays off until toolChanged assigns a prototype again.
            System.err.println( "cancel() " + current_action );
            switch( current_action )
            {
                case MOVE_RESIZE_BY_HANDLE:
                    m_sel_elem.setHandle( selectedHandle, dragging_from.x, dragging_from.y, false );
                    break;

                case MOVING_SELECTED:
                    // With snapping on, set_selected_pos snaps this restored position too.
                    set_selected_pos( dragging_from.x - dragging_offset.x, dragging_from.y - dragging_offset.y );
                    break;

                case DRAWING_NEW:
                    m_app.setSelectTool(true);
                    break;

                default:
                case NONE:
                    break;
            }
            selectedHandle = null;
            m_new_elem = null;
            current_action = MouseAction.NONE;

            if( m_app.isCopyFormatTool())
                setCursor( Txt.getCursorCopyFormat());
            else
                setCursor( Txt.cursor_select );
            repaint();
        }

        private void update_mouse_handle( Point p )
        {
            // Only the single element in m_sel_elem offers handles, and never while it is locked.
            // p is in template coordinates.
            selectedHandle = null;
            if( m_sel_elem == null )
                return;

            if( m_sel_elem.isMoveable() == false )
                return;

            selectedHandle = m_sel_elem.findHandle( p );
        }


        /**
         * find the element whose label contains x,y
         * (which will be in the canvas coordinate system)
         *
         * @param x position on screen
         * @param y position on screen
         * @return null if not found
         */
        private TemplateElement find_element_by_label(int x, int y)
        {
            // The first matching label wins. Where labels overlap, the map's iteration order
            // decides.
            for( Label l : m_labels.values()) {
                if( l.contains( x, y ))
                    return l.getElement();
            }
            return null;
        }

    } // end-of-class MouseHandler
} // end-of-class
