package p11cat.controller;

import java.awt.event.ActionEvent;

import p11cat.view.CmdTreePanel;
import p11cat.view.NodePanel;

/**
 * Action used after the OpenCardAction to expand a tree node. The OpenCardAction
 * used is provided to the constructor.
 * 
 */
public class OpenCardExpandNodeAction extends EnableAction
{
	private static final long serialVersionUID = 7015094354161054267L;
	private OpenCardAction openCardAction;
	private int nodeIndex;
	private NodePanel nodePanel;
	
	public OpenCardExpandNodeAction(String name, int nodeIndex, OpenCardAction openCardAction, NodePanel nodePanel, EnableCondition condition)
	{
		super(name, condition);
		this.nodeIndex = nodeIndex;
		this.openCardAction = openCardAction;
		this.nodePanel = nodePanel;
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		openCardAction.actionPerformed(ev);
		((CmdTreePanel) openCardAction.getCard()).expand(nodeIndex);
	}
	
	public NodePanel getNodePanel()
	{
		return nodePanel;
	}
}
