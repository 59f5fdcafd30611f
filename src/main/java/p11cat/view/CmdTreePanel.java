package p11cat.view;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.view.editor.CmdTreeCellEditor;
import p11cat.view.renderer.CmdTreeCellRenderer;

public abstract class CmdTreePanel extends Card
{
	private static final long serialVersionUID = 7341986845079951024L;

	protected JTree tree;
	protected boolean oneNodeExpanded;

	private OpenCardExpandNodeAction[] actions;

	private void createCmdTree()
	{
		// Create dummy root node
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("");

		// Create nodes for all actions
		for (int i = 0; i < actions.length; i++)
		{
			// Each action is a top-level node. The copy added below it as a child makes the node
			// expandable.
			DefaultMutableTreeNode parentNode = new DefaultMutableTreeNode(actions[i]);
			// Add dummy child for creating expand control
			parentNode.add(new DefaultMutableTreeNode(actions[i]));
			root.add(parentNode);
		}

		tree = new JTree(root);

		// Hide invisible root
		tree.setRootVisible(false);

		// Let the renderer determine each row's height
		tree.setRowHeight(0);

		// Disable line painting
		tree.setUI(new CmdTreeUI());
		tree.setBackground(this.getBackground());

		// Enable node editing for action execution
		tree.setEditable(true);
		// Expand node by single click
		tree.setToggleClickCount(1);

		// Attach renderer and editor
		CmdTreeCellRenderer renderer = new CmdTreeCellRenderer();
		tree.setCellRenderer(renderer);
		tree.setCellEditor(new CmdTreeCellEditor(tree, renderer));

		// Add action to expand child card
		tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException
			{
				DefaultMutableTreeNode expandingNode = (DefaultMutableTreeNode) e.getPath()
						.getLastPathComponent();
				OpenCardExpandNodeAction action = (OpenCardExpandNodeAction) expandingNode
						.getUserObject();
				// Action to show child-nodes
				if (!expandingNode.isLeaf())
				{
					if (action.isEnabled())
					{
						// Init child card
						action.getNodePanel().init();
					}
					else
					{
						throw new ExpandVetoException(e);
					}
				}
			}
			public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException
			{
			}
		});

		// Add action to expand only one parent-action at a time
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath selectedPath = e.getPath();
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath
						.getLastPathComponent();
				OpenCardExpandNodeAction action = (OpenCardExpandNodeAction) selectedNode.getUserObject();

				// Action only to show child-nodes
				if (!selectedNode.isLeaf())
				{
					if (action.isEnabled())
					{
						if (oneNodeExpanded)
						{
							// If an parent node is selected all other parent nodes are collapsed
							for (int i = 0; i < tree.getRowCount(); i++)
							{
								if (!selectedPath.equals(tree.getPathForRow(i)))
								{
									tree.collapseRow(i);
								}
							}
						}
					}
					else
					{
						// Disable selection of node
						tree.getSelectionModel().removeSelectionPath(selectedPath);
					}
				}
			}
		});
	}
	public CmdTreePanel(String title, boolean oneNodeExpanded)
	{
		super(title);
		this.oneNodeExpanded = oneNodeExpanded;
	}
	public void addActions(OpenCardExpandNodeAction[] actions)
	{
		this.actions = actions;
	}
	/**
	 * The tree is built on the first call only, so actions must be added before then. Later calls
	 * just collapse all rows and clear the selection.
	 */
	public void init()
	{
		if (tree == null)
		{
			createCmdTree();
			JScrollPane pane = new JScrollPane(tree);
			pane.setBorder(null);
			add(pane, BorderLayout.CENTER);
		}
		collapseAll();
	}
	/**
	 * Needs init to have run first, since the tree is null before then.
	 */
	public void collapseAll()
	{
		// Collapse all entries and remove selection
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			tree.collapseRow(i);
		}
		tree.clearSelection();
	}
	public void expand(int row)
	{
		tree.expandRow(row);
	}
}
