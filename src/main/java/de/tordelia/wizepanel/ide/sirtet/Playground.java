/*
 * Runs a falling-block game on a 10-by-15 grid drawn in 20-pixel cells, each cell being empty,
 * moving or fixed. A timer ticks once a second: it lowers the moving cells, or spawns a block at
 * the top when nothing can fall, and then asks the UI thread to repaint. Key handlers on the UI
 * thread shift, rotate or drop the moving cells. Each change to the grid runs while holding this
 * object's lock, so ticks and keys do not interleave. Points come from the sizes of spawned blocks
 * and from cleared rows.
 */
package de.tordelia.wizepanel.ide.sirtet;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class Playground extends Canvas implements PaintListener {
	private static final int FIELD_COLS 	= 10;
	private static final int FIELD_ROWS 	= 15;
	private static final int FIELD_SIZE 	= 20;
	
	private static final int FIELD_TYPE_EMPTY = 0;
	private static final int FIELD_TYPE_MOVING = 1;
	private static final int FIELD_TYPE_FIXED = 2;

	/**
	 * Indexed [row][col] with row 0 at the top; the moving cells together form the current block.
	 */
	private final int fields[][] = new int[FIELD_ROWS][FIELD_COLS];
	private Timer bg_task;
	private final Random block_generator = new Random();
	private int points = 0;
	
	public Playground(final Composite parent) {
		super(parent, SWT.NONE);

		addPaintListener(this);
	}

	public void start() {
		bg_task = new Timer();
		// The first tick comes after one second and then every second after that; the starting
		// grid has no moving cells, so the first tick spawns a block.
		bg_task.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Locks the board so a tick cannot interleave with a key handler that is changing
				// the grid.
				synchronized(Playground.this) {
					if(can_move_down()) {
						moveDown();
					} else {
						add_new_block();
					}
				}
				
				// Ok - backgound task does not like calling redraw()
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
				        try {
							redraw();
				        } catch (Throwable e) {
				        }
				    }
				});
			}
		}, 1000, 1000);
	}

	
	private void add_new_block() {
		int new_block[][] = null;
		// Picks one of seven shapes; a value outside 0 to 6 leaves new_block null, and the check
		// below then ends the game.
		final int next = Math.abs(block_generator.nextInt()) % 7;
		switch(next) {
		case 0:
			new_block = new int[1][2];	// rows|cols
			new_block[0][0] = 1;
			new_block[0][1] = 1;
			break;

		case 1:
			new_block = new int[2][2];	// rows|cols
			new_block[0][0] = 1;
			new_block[0][1] = 1;
			new_block[1][0] = 1;
			break;

		case 2:
			new_block = new int[2][2];	// rows|cols
			new_block[0][0] = 1;
			new_block[0][1] = 1;
			new_block[1][0] = 1;
			new_block[1][1] = 1;
			break;

		case 3:
			new_block = new int[2][3];	// rows|cols
			new_block[0][0] = 1;
			new_block[0][1] = 1;
			new_block[0][2] = 1;
			new_block[1][0] = 1;
			break;

		case 4:
			new_block = new int[1][4];	// rows|cols
			new_block[0][0] = 1;
			new_block[0][1] = 1;
			new_block[0][2] = 1;
			new_block[0][3] = 1;
			break;

		case 5:
			new_block = new int[2][3];	// rows|cols
			new_block[0][1] = 1;
			new_block[1][0] = 1;
			new_block[1][1] = 1;
			new_block[1][2] = 1;
			break;

		case 6:
			new_block = new int[1][1];	// rows|cols
			new_block[0][0] = 1;
			break;

		default:
			System.err.println("no-new-block: " + next);
			break;
		}

		
		// Cancelling the timer stops all further ticks, which is how the game ends.
		if(new_block == null) {
			System.err.println("cancel");
			bg_task.cancel();
			return;
		}

		// A four-wide block gets (10 - 4) / 2 = 3 and fills columns 3 to 6.
		final int col_offset = ((FIELD_COLS - new_block[0].length) / 2);
		final int row_offset = 0;
		// Check for empty space
		for(int r = 0; r < new_block.length; r++) {
			for(int c = 0; c < new_block[r].length; c++) {
				if(new_block[r][c] == FIELD_TYPE_EMPTY)
					continue;

				// Only the block's filled cells need empty grid cells under them; any occupied
				// cell there means there is no room, and the game ends.
				if(fields[row_offset + r][col_offset + c] == FIELD_TYPE_EMPTY)
					continue;
				
				// No space at all
				System.err.println("cancel");
				bg_task.cancel();
				return;
			}
		}

		// Add block
		for(int r = 0; r < new_block.length; r++) {
			for(int c = 0; c < new_block[r].length; c++) {
				// Copies the whole bounding box, so the shape's zero cells are written as empty
				// and its ones become moving cells.
				fields[row_offset + r][col_offset + c] = new_block[r][c];
			}
		}
		// Scores the area of the bounding box: a 2-by-3 shape adds 6 and the single cell adds 1.
		points += new_block.length * new_block[0].length;
	}

	public void stop() {
		bg_task.cancel();
	}

	public void paintControl(final PaintEvent e) {
		// Outlines the 200-by-300 pixel board, then draws each moving or fixed cell as a rounded
		// square at column times 20, row times 20.
		e.gc.drawRectangle(0, 0, FIELD_COLS * FIELD_SIZE, FIELD_ROWS * FIELD_SIZE);
		for (int r = 0; r < fields.length; r++) {
			final int[] row = fields[r];
			for (int c = 0; c < row.length; c++) {
				if(fields[r][c] == FIELD_TYPE_EMPTY) continue;
				
				e.gc.drawRoundRectangle(FIELD_SIZE *c, FIELD_SIZE *r, FIELD_SIZE, FIELD_SIZE, FIELD_SIZE /2, FIELD_SIZE /2);
			}
		}
	}

	/**
	 * Does nothing if any moving cell is already in column 0 or has a fixed cell to its left;
	 * otherwise it shifts the block one column and repaints.
	 */
	public synchronized void moveLeft() {
		for(int r = 0; r < fields.length; r++)
			if(fields[r][0] == FIELD_TYPE_MOVING)
				return;

		for(int r = 0; r < fields.length; r++)
			for(int c = 1; c < FIELD_COLS; c++)
				if(fields[r][c] == FIELD_TYPE_MOVING && fields[r][c -1] == FIELD_TYPE_FIXED)
					return;

		for(int r = 0; r < fields.length; r++) {
			// The left-to-right scan moves each cell once, because its target column was already
			// visited. No left neighbour of a moving cell is fixed at this point.
			for(int c = 1; c < FIELD_COLS; c++) {
				if(fields[r][c] == FIELD_TYPE_MOVING && fields[r][c -1] == FIELD_TYPE_EMPTY) {
					fields[r][c] = FIELD_TYPE_EMPTY;
					fields[r][c -1] = FIELD_TYPE_MOVING;
				}
			}
		}
		redraw();
	}

	public synchronized void moveRight() {
		for(int r = 0; r < fields.length; r++)
			if(fields[r][FIELD_COLS -1] == FIELD_TYPE_MOVING)
				return;

		for(int r = 0; r < fields.length; r++)
			for(int c = 0; c < FIELD_COLS -1; c++)
				if(fields[r][c] == FIELD_TYPE_MOVING && fields[r][c +1] == FIELD_TYPE_FIXED)
					return;

		for(int r = 0; r < fields.length; r++) {
			// Scanning from right to left moves each cell only once, because its target column has
			// already been visited.
			for(int c = FIELD_COLS -2; c >= 0; c--) {
				if(fields[r][c] == FIELD_TYPE_MOVING && fields[r][c +1] == FIELD_TYPE_EMPTY) {
					fields[r][c] = FIELD_TYPE_EMPTY;
					fields[r][c +1] = FIELD_TYPE_MOVING;
				}
			}
		}
		redraw();
	}


	public synchronized void moveDown() {
		if(! can_move_down()) return;


		// Else move down
		for(int r = FIELD_ROWS -2; r >= 0; r--) {
			for(int c = 0; c < FIELD_COLS; c++) {
				if(fields[r][c] == FIELD_TYPE_MOVING) {
					fields[r   ][c] = FIELD_TYPE_EMPTY;
					fields[r +1][c] = FIELD_TYPE_MOVING;
				}
			}
		}
		
		// Check if we got fixed blocks
		if(!can_move_down()) {
			for(int r = 0; r < FIELD_ROWS; r++) {
				for(int c = 0; c < FIELD_COLS; c++) {
					if(fields[r][c] == FIELD_TYPE_MOVING) {
						fields[r][c] = FIELD_TYPE_FIXED;
					}
				}
			}
		}

		// Check for finished line
		int finished_lines_sum = 0;
		for(int r = FIELD_ROWS -1; r >= 0; r--) {
			int sum = 0;
			for(int c = 0; c < FIELD_COLS; c++) {
				sum += fields[r][c];
			}
			// Only a row of ten fixed cells sums to 20, because moving cells count as 1 and empty
			// ones as 0.
			if(sum == FIELD_COLS * FIELD_TYPE_FIXED) {
				// Clear row
				finished_lines_sum++;
				
				for(int c = 0; c < FIELD_COLS; c++) {
					fields[r][c] = FIELD_TYPE_EMPTY;
				}
				
				// Move all lines above us down
				for(int row = r -1; row >= 0; row--) {
					for(int col = 0; col < FIELD_COLS; col++) {
						if(fields[row][col] == FIELD_TYPE_FIXED) {
							fields[row][col] = FIELD_TYPE_EMPTY;
							fields[row +1][col] = FIELD_TYPE_FIXED;
						}
					}
				}
				// Check this row again, it now holds the row from above
				r++;
			}
		}

		// Calculate points
		// 1*10 => 10
		// 2*10 => 40
		// 3*10 => 90
		// 4*10 => 160
		points += (10 * finished_lines_sum) * finished_lines_sum;
	}

	/**
	 * Returns false when a moving cell is in the last row, when one sits on a fixed cell, or when
	 * there are no moving cells at all; that last case is what makes the timer spawn a block.
	 */
	private boolean can_move_down() {
		// Check for bottom of playground
		for(int c = 0; c < FIELD_COLS; c++) {
			if(fields[FIELD_ROWS -1][c] == FIELD_TYPE_MOVING) {
				System.err.println("on-last-row");
				return false;
			}
		}

		// Check whether any moving block sits on a fixed one
		boolean found = false;
		for(int r = 0; r < FIELD_ROWS -1; r++) {
			for(int c = 0; c < FIELD_COLS; c++) {
				if(fields[r][c] == FIELD_TYPE_MOVING) {
					found = true;
					// A moving cell under another moving cell does not block the move, because the
					// whole block falls together.
					if(fields[r + 1][c] != FIELD_TYPE_EMPTY && fields[r + 1][c] != FIELD_TYPE_MOVING) {
						return false;
					}
				}
			}
		}
		if(!found) {
			return false;
		}

		return true;
	}
	
	/**
	 * Turns the moving cells clockwise inside a square whose edge is the longer side of their
	 * bounding box, anchored at the box's top-left corner. Example: a four-wide bar in row 0,
	 * columns 3 to 6, gives an edge of 4 and becomes a vertical bar in column 6, rows 0 to 3.
	 * Nothing changes if the square would leave the grid or holds any fixed cell.
	 */
	public synchronized void rotate() {
		Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Point max = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
		
		boolean found = false;
		
		// Find min/max x/y
		for(int r = 0; r < FIELD_ROWS; r++) {
			for(int c = 0; c < FIELD_COLS; c++) {
				if(fields[r][c] != FIELD_TYPE_MOVING) continue;
				found = true;
				
				if(r < min.y) min.y = r;
				if(r > max.y) max.y = r;

				if(c < min.x) min.x = c;
				if(c > max.x) max.x = c;
			}
		}
		if (!found) { System.err.println("Nothing to move"); return; }

		System.err.println("x: [" + min.x + ":" + max.x);
		System.err.println("y: [" + min.y + ":" + max.y);

		int matrix_edge = Math.max(max.y - min.y +1, max.x - min.x +1);

		System.err.println("e: " + matrix_edge);

		// The square must fit into the playground before it is read
		if(min.y + matrix_edge > FIELD_ROWS || min.x + matrix_edge > FIELD_COLS) return;

		// Copy & turn right
		int copy_matrix[][] = new int[matrix_edge][matrix_edge];
		for(int x=0; x < matrix_edge; x++) {
			for(int y=0; y < matrix_edge; y++) {
				System.err.println(".." + x + "/" + y + " => " + (min.y +(matrix_edge -y -1)) + "/" + (min.x +x));
				// For the clockwise turn, result row x, column y comes from square row edge-1-y,
				// column x.
				copy_matrix[x][y] = fields [min.y +(matrix_edge-y-1)][min.x +x];
			}
		}
		debug_display(copy_matrix);
		
		// Check if we can move here
		for(int x=0; x < matrix_edge; x++) {
			for(int y=0; y < matrix_edge; y++) {
				final int r = min.y +x; 
				final int c = min.x +y;

				if(r < 0 || r >= FIELD_ROWS) return;
				if(c < 0 || c >= FIELD_COLS) return;

				// The copied square may include fixed cells, so rotation is refused if any fixed
				// cell lies inside it.
				if(fields[r][c] == FIELD_TYPE_FIXED) return;
			}
		}
		
		// Else copy
		for(int x=0; x < matrix_edge; x++) {
			for(int y=0; y < matrix_edge; y++) {
				// Writes back the entire square, so cells the block has left are cleared and newly
				// covered cells become moving.
				fields[min.y +x][min.x +y] = copy_matrix[x][y];
			}
		}
		
		debug_display(fields);
		redraw();
	}

	/**
	 * Prints a matrix to standard output, one row per line, with its cell values run together.
	 */
	private void debug_display(int [][] matrix) {
		System.out.println("matrix:");
		for(int r=0; r < matrix.length; r++) {
			System.out.print("  ");
			for(int c=0; c < matrix[r].length; c++) {
				System.out.print(matrix[r][c]);
			}
			System.out.println();
		}
		
	}

	/**
	 * Each moveDown in the loop takes the same lock again, which Java monitors allow; the last
	 * step fixes the block, and the next tick spawns a new one.
	 */
	public synchronized void dropDown() {
		// Run as long as we can move down
		while(can_move_down())
			moveDown();
		
		redraw();
	}

	/**
	 * Read by the dialog's key listener after each key press to refresh the score label.
	 */
	public int points() {
		return points;
	}
}
