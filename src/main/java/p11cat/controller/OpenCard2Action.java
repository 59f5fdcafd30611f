/*
 * Runs a first OpenCardAction, then shows its own card in that card's parent CardPanel, so the
 * second card is the one left visible.
 */
package p11cat.controller;

import java.awt.event.ActionEvent;

import p11cat.view.Card;
import p11cat.view.CardPanel;

/**
 * Action which first performs another OpenCardAction and then shows a second
 * card
 * 
 */
public class OpenCard2Action extends EnableAction
{
	private static final long serialVersionUID = -4449449339350717304L;
	private OpenCardAction openCard1Action;
	private Card card2;

	public OpenCard2Action(OpenCardAction openCard1Action, Card card2, EnableCondition condition) 
	{
		super(card2.getName(), condition);
		this.openCard1Action = openCard1Action;
		this.card2 = card2;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		openCard1Action.actionPerformed(ev);
		// card2 must be a direct child of a CardPanel, or this cast throws ClassCastException.
		CardPanel cardPanel = (CardPanel) card2.getParent();
		cardPanel.showCard(card2);
	}

}
