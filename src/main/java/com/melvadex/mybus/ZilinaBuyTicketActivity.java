package com.melvadex.mybus;

/**
 * Žilina: buying a ticket (main menu).
 */
public class ZilinaBuyTicketActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.zilina_buy_ticket;
	}

	@Override int getTextResId() {
		return R.string.zilina_buy_ticket_text;
	}
}
