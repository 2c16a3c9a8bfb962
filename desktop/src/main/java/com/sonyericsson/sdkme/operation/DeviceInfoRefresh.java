package com.sonyericsson.sdkme.operation;

/**
 * Refreshes the device information.
 */
public final class DeviceInfoRefresh extends DeviceOperation {

	public DeviceInfoRefresh(boolean showMessage)
	{
		super(showMessage);
		// Mode 1 reloads the device information and MIDlet list into the view.
		mode = 1;
	}

	/**
	 * The refresh is setup with different modes.
	 */
	public DeviceInfoRefresh(int mode)
	{
		// The implicit no-argument super constructor still sets plugin.
		this.mode = mode;
	}

	@Override
	protected final void doRefresh()
	{
	}
}
