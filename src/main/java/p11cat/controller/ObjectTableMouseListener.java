package p11cat.controller;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import p11cat.view.objMng.ObjectMngPanel;

/**
 * Class which listens for mouse double clicks for showing the list attributes
 * panel when double clicking a row in the table
 * 
 */
public class ObjectTableMouseListener extends MouseAdapter
{
	private ObjectMngPanel objectMngPanel;

	public ObjectTableMouseListener(ObjectMngPanel objectMngPanel)
	{
		this.objectMngPanel = objectMngPanel;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Fires on the second press of a double click; a triple click reports a count of 3 and
		// does nothing.
		if (e.getClickCount() == 2)
			objectMngPanel.showListAttrPanel();
	}
}
