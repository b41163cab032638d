/*
 * Abstract type between BaseDataStrategy and the classic strategies; it declares no members of its
 * own.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import com.bm.ui.bluetooth.strategy.impl.BaseDataStrategy;

public abstract class ClassicDataStrategy extends BaseDataStrategy {
	
	

}
