package com.seldevan.mer.canteen;

/**
 * Mode values are separate powers of two, so they can be combined as bit flags.
 */
public interface CanteenMode
{
	int MODE_DESK = 1;
	int MODE_INSHOP = 2;
	int MODE_NET = 4;
	int MODE_STALL = 8;
}
