/*
 * Renders a one-bit black and white image of a target's radio signal history: a headline, a text
 * column with the newest measurements in dB, an optional finished line and a line graph to the
 * right of the text. toImage picks the window of newest entries that fits the image height and
 * lists it. It then passes the same window and row count to draw_graph, which plots each value
 * after get_radio_level maps it onto a 0 to 100 scale.
 */
package de.tordelia.wizepanel.ide.views.distancetest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Utility class to create an image of client distance history graph.
 *
 */
class HistoryGraph {
    private final int width;
    private final int height;

    public HistoryGraph(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Plots history entries run_from to run_to-1 with the newest at the right edge, each older one
     * a column further left; rows sets the column width.
     */
    private void draw_graph(Graphics2D canvas, Map<Integer, Integer> history, int run_from, int run_to, int left, int rows) {
        int x_left = left, x_right = width - 10;
        int y_top = 100, y_bottom = height - 50;

        int col_width = (width - x_left) / rows;
        // The plot height is split into nine bands, and the baseline o_y sits half a band above
        // y_bottom.
        int y_row_size = (y_bottom - y_top) / 9;

        int o_x = x_right, o_y = y_bottom - y_row_size / 2;
        // Moves the left edge so the frame spans exactly rows-1 columns ending at x_right; e.g.
        // width 640, left 220 and rows 12 give col_width 35, x_right 630 and x_left 630-385 = 245.
        x_left = x_right - (col_width * (rows - 1));

        canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
        for (int x = x_right; x > x_left; x -= col_width) {
            canvas.drawLine(x, y_top, x, y_bottom);
        }
        for (int y = o_y; y > y_top; y -= y_row_size) {
            canvas.drawLine(x_left, y, x_right, y);
        }

        canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
        canvas.setFont(new Font("Courier", Font.BOLD, 20));
        // Labels nine ticks from -90 at o_y (l=1) up to -10 eight bands higher (l=9), the same
        // range get_radio_level maps onto 0 to 100.
        for (int l = 1; l < 10; l++) {
            int y = o_y - ((l - 1) * y_row_size);
            canvas.drawLine(x_left - 5, y, x_left + 5, y);
            canvas.drawString("-" + ((10 - l) * 10), x_left - 40, y + 5);
        }

        canvas.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        canvas.drawRect(x_left, y_top, x_right - x_left, y_bottom - y_top);

        int[] x_list = new int[run_to - run_from];
        int[] y_list = new int[run_to - run_from];
        for (int i = 0; i < x_list.length; i++) {
            x_list[i] = o_x - i * col_width;
            // Level 100 lands eight bands above o_y on the -10 tick and level 0 stays on the -90
            // tick; e.g. level 50 with y_row_size 40 rises 50*320/100 = 160 pixels.
            y_list[i] = o_y - get_radio_level(history.get((run_to - i) - 1)) * (y_row_size * 8) / 100;
        }

        canvas.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        canvas.drawPolyline(x_list, y_list, x_list.length);

        for (int i = 0; i < x_list.length; i++) {
            canvas.fillRect(x_list[i] - 3, y_list[i] - 3, 7, 7);
        }
    }

    // Create the image.
    public BufferedImage toImage(Map<Integer, Integer> history, boolean finished) {
        // TYPE_BYTE_BINARY stores one bit per pixel, so only black and white survive.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D canvas = (Graphics2D) image.getGraphics();
        canvas.setColor(Color.WHITE);
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(Color.BLACK);

        // Draw headline
        canvas.setFont(new Font("Courier", Font.BOLD, 30));
        FontMetrics font_metrics = canvas.getFontMetrics();
        Rectangle2D bounds = font_metrics.getStringBounds("Radio Signal Strength", canvas);
        int s_left = 220;
        // Centres the headline in the area right of x=220, the left edge draw_graph receives.
        canvas.drawString("Radio Signal Strength", s_left + (width - s_left - (int) bounds.getWidth()) / 2, 60);

        // Draw data set
        canvas.setFont(new Font("Courier", Font.BOLD, 22));
        canvas.setBackground(Color.WHITE);
        bounds = font_metrics.getStringBounds("No.123456789-dB", canvas);
        // Uses the metrics of the 30-point headline font, since font_metrics was read before the
        // font changed; rows is about height/ascent minus two.
        int rows = (height - 2 * font_metrics.getAscent()) / font_metrics.getAscent();

        // Keeps only the newest rows entries; e.g. 30 entries and rows 12 give from 18 and to 30,
        // listed as No. 19 to 30.
        int from = Math.max(0, history.size() - rows);
        int to = Math.min(from + rows, history.size());

        int y = 20;
        if (history.size() == 0) {
            y += 25;
            canvas.drawString("Initialising...", 20, y);
        } else {
            for (int i = from; i < to; i++) {
                y += 25;

                canvas.drawString("No.", 20, y);
                canvas.drawString(String.valueOf(i + 1), 65, y);
                // Values below -99 are shown as -99.
                canvas.drawString(String.valueOf(Math.max(history.get(i), -99)), 120, y);
                canvas.drawString("dB", 165, y);
            }
        }

        if (finished) {
            y += 25;
            canvas.drawString("-= Finished =-", 15, y);
        }

        // Draw graph
        draw_graph(canvas, history, from, to, s_left, rows);

        return image;
    }

    private int get_radio_level(int value) {
        // Maps dB linearly so -10 gives 100 and -89 gives 0, clamping anything outside; e.g. -50
        // gives (-40/-79)*100 = 50.6, truncated to 50, so level 50.
        return 100 - Math.min(100, Math.max((int) (((value + 10) / (float)-79) * 100), 0));
    }
}
