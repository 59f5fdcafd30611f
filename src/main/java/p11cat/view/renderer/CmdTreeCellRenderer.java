/*
 * Draws the command tree. Nodes whose user object is an OpenCardExpandNodeAction appear in one of
 * two ways: as the action's own panel when they are leaves, or as bold, padded headings showing
 * the action's name and enabled state otherwise. All other nodes keep the default look, with arrow
 * icons for open and closed branches and no leaf icon.
 */
package p11cat.view.renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import p11cat.controller.OpenCardExpandNodeAction;

/**
 * Responsible for drawing the command tree.
 */
public class CmdTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -6674952262243010741L;

	@Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        Component component = super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
        
        setClosedIcon(new ImageIcon(getClass().getResource("/1rightarrow.png")));
        setOpenIcon(new ImageIcon(getClass().getResource("/1downarrow.png")));
        setLeafIcon(null);
        
        // The cast assumes the tree model is built from DefaultMutableTreeNode instances.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        if (node.getUserObject() instanceof OpenCardExpandNodeAction) {
        	OpenCardExpandNodeAction action = (OpenCardExpandNodeAction) node.getUserObject();
        	if (leaf) {
                // For a leaf, the action's panel itself is returned and painted as the row,
                // instead of this renderer.
                return action.getNodePanel();
            } else {            	
                Font font = getFont();
                if (font != null) {
                    // Bold is OR-ed into the existing style, so an italic font stays italic.
                    setFont(font.deriveFont(font.getStyle() | Font.BOLD));
                }
                // Unselected heading rows use the tree's background, and the empty border adds 5
                // pixels above and below.
                setBackgroundNonSelectionColor(tree.getBackground());
                setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
                setText((String) action.getValue(Action.NAME));
                // A disabled action shows its heading greyed out.
                setEnabled(action.isEnabled());
            }
        }
        
        // The component from the default renderer is this object, so the setter calls above apply
        // to what is returned.
        return component;
    }
}
