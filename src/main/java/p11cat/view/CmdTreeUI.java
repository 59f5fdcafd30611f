/*
 * Tree UI that paints no connecting lines between nodes, leaving the rest of the basic tree look
 * as it is.
 */
package p11cat.view;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class CmdTreeUI extends BasicTreeUI
{
	/**
	 * Both line-painting hooks are left empty, which removes the horizontal and vertical legs.
	 */
	@Override
	protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
	{
		return;
	}
	@Override
	protected void paintVerticalPartOfLeg( Graphics g, Rectangle clipBounds,
			Insets insets, TreePath path) 
	{
		return;
	}
}
