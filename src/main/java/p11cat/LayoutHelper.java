/*
 * Lays out a SpringLayout panel as a table. grid[row][col] holds the index of the child component
 * in that cell, or a negative value for an empty cell. Each column takes the width of its widest
 * cell and each row the height of its tallest cell, with the given gaps between them.
 */
package p11cat;

import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class LayoutHelper {
	/**
	 * The panel must already use SpringLayout and grid must have at least one row. Every row must
	 * be at least as long as grid[0]. colGaps needs one more entry than there are columns, and
	 * rowGaps one more than there are rows.
	 */
	public static void makeSpringGrid(JPanel panel, int[][] grid, int[] colGaps, int[] rowGaps){
		SpringLayout layout = (SpringLayout)panel.getLayout();
		int h = grid.length;
		int w = grid[0].length;
		
		Spring xPadSpring = Spring.constant(colGaps[0]);
		
		for (int col = 0; col < w; col++){
			Spring width = Spring.constant(0);
			for (int row = 0; row < h; row++){
				int i = grid[row][col];
				if (i >= 0){
					width = Spring.max(
							width, 
							layout.getConstraints(panel.getComponent(i)).getWidth());
				} 
			}
			for (int row = 0; row < h; row++){
				int i = grid[row][col];
				if (i >= 0){
					SpringLayout.Constraints constraints =
							layout.getConstraints(panel.getComponent(i));
					constraints.setX(xPadSpring);
					constraints.setWidth(width);
				}
			}
			
			// The next column's x is this column's x plus its width plus its trailing gap. For
			// example, colGaps {5,10,5} with widths 40 and 60 places the columns at 5 and 55 and
			// ends at 120.
			xPadSpring = Spring.sum(xPadSpring, 
						   Spring.sum(width, 
								   Spring.constant(colGaps[col+1]))
						   );
		}
		
		Spring yPadSpring = Spring.constant(rowGaps[0]);
		
		for (int row = 0; row < h; row++){
			Spring height = Spring.constant(0);
			for (int col = 0; col < w; col++){
				int i = grid[row][col];
				if (i >= 0){
					height = Spring.max(
							height, 
							layout.getConstraints(panel.getComponent(i)).getHeight());
				} 
			}
			for (int col = 0; col < w; col++){
				int i = grid[row][col];
				if (i >= 0){
					SpringLayout.Constraints constraints =
							layout.getConstraints(panel.getComponent(i));
					constraints.setY(yPadSpring);
					constraints.setHeight(height);
				}
			}
			
			yPadSpring = Spring.sum(yPadSpring, 
						    Spring.sum(height, 
					    		    Spring.constant(rowGaps[row+1]))
					    );
		}
		
		// The accumulated springs end after the last gap, so pinning the panel's south and east
		// edges to them sizes the panel to fit the whole grid.
		SpringLayout.Constraints pc = layout.getConstraints(panel);
		pc.setConstraint(SpringLayout.SOUTH, yPadSpring);
		pc.setConstraint(SpringLayout.EAST, xPadSpring);
	}
}
