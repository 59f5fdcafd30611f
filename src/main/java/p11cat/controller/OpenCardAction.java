/*
 * Brings one card forward in the CardPanel that directly contains it, using the card's name as the
 * action name.
 */
package p11cat.controller;

import java.awt.event.ActionEvent;

import p11cat.view.Card;
import p11cat.view.CardPanel;

/**
 * Action for Cards shown in a CardPanel, actionPerformed shows
 * the Card
 * 
 */
public class OpenCardAction extends EnableAction
{
	private static final long serialVersionUID = 5714925692712686439L;
	private Card card;

	public OpenCardAction(Card card, EnableCondition condition) {
		super(card.getName(), condition);
		this.card = card;
	}
	
	public Card getCard()
	{
		return card;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// The card must already sit in a CardPanel when this runs, or the cast fails.
		CardPanel cardPanel = (CardPanel) card.getParent();
		cardPanel.showCard(card);
	}
}
