package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action which first performs an OpenCardAction and then an
 * OpenCardExpandNodeAction, which opens the tree panel and expands the tree
 * 
 */
public class OpenCard2ExpandNodeAction extends EnableAction
{
	private static final long serialVersionUID = 2669150269293351668L;
	private OpenCardAction openCardAction;
	private OpenCardExpandNodeAction openCardExpandNodeAction;

	public OpenCard2ExpandNodeAction(OpenCardAction openCardAction, OpenCardExpandNodeAction openCardExpandNodeAction, EnableCondition condition) 
	{
		// Uses the expand action's name, so the menu text matches the node being opened.
		super((String) openCardExpandNodeAction.getValue(Action.NAME), condition);
		this.openCardAction = openCardAction;
		this.openCardExpandNodeAction = openCardExpandNodeAction;
	}

	public void actionPerformed(ActionEvent ev)
	{
		// Shows the outer card first so the tree card it contains is visible before its node is
		// expanded.
		openCardAction.actionPerformed(ev);
		openCardExpandNodeAction.actionPerformed(ev);
	}
}
