/*
 * Card status codes, declared out of numeric order.
 */
package com.vellerix.mer.finance;

interface CardStatus {
	int CARD_STATUS_DEF = 2;
	int CARD_STATUS_NEW = 0;
	int CARD_STATUS_NORMAL = 1;
	int CARD_STATUS_REFUSE = 3;
}
