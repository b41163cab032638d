/*
 * Adds a stored strategy-finish listener to the base strategy; cancel drops both listeners before
 * setting the base cancel flag, so later callbacks find them null.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

import com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener;
import com.bm.ui.bluetooth.strategy.impl.BaseDataStrategy;

public abstract class BleDataStrategy extends BaseDataStrategy {
	protected OnStrategyFinishListener onStrategyFinishListener;

	@Override
	public void setOnStrategyFinishListener(
			OnStrategyFinishListener listener) {
		onStrategyFinishListener = listener;
	}

	@Override
	public void cancel() {
		onStrategyFinishListener = null;
		onDataProcessedListener = null;
		super.cancel();
	}
}
