/*
 * Makes tree cells editable through the tree's cell renderer: the editing component is the
 * renderer's own component, drawn as focused, and editing starts right away only when a mouse
 * click lands on a leaf node.
 */
package p11cat.view.editor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreePath;

import p11cat.view.renderer.CmdTreeCellRenderer;

public class CmdTreeCellEditor extends DefaultTreeCellEditor {

	private CmdTreeCellRenderer renderer;

	public CmdTreeCellEditor(JTree tree, CmdTreeCellRenderer renderer) {
		super(tree, renderer);
		this.renderer = renderer;
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row) {
		// The final true is the focus flag, so the cell being edited is drawn as focused.
		return renderer.getTreeCellRendererComponent(tree, value, isSelected,
				expanded, leaf, row, true);
	}

	/**
	 * Keyboard and other non-mouse events never start editing right away; the cast assumes the
	 * tree's nodes are DefaultMutableTreeNode instances.
	 */
	protected boolean canEditImmediately(EventObject event) {
		if (event instanceof MouseEvent) {

			MouseEvent mouseEvent = (MouseEvent) event;

			TreePath clickPath = tree.getPathForLocation(mouseEvent.getX(),
					mouseEvent.getY());
			// a click outside of any node hits no path
			if (clickPath == null)
				return false;
			DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) clickPath
					.getLastPathComponent();

			return lastNode.isLeaf();
		}
		return false;
	}
}
