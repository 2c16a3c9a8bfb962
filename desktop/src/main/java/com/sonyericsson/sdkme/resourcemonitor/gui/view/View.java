package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelListener;

/**
 * View.
 */
public interface View extends ModelListener {

	/**
	 * Add View Listener.
	 * @param viewListener A viewListener.
	 * @return True if viewListener was successfully added, false otherwise.
	 */
	public boolean addViewListener(ViewListener viewListener);


	/**
	 * Remove View Listener.
	 * @param viewListener A viewListener.
	 * @return True if viewListener was successfully removed, false otherwise.
	 */
	public boolean removeViewListener(ViewListener viewListener);


	/**
	 * Add Model.
	 * @param model A model.
	 * @return True if model was successfully added, false otherwise.
	 */
	public boolean addModel(Model model);


	/**
	 * Remove Model.
	 * @param model A model.
	 * @return True if model was successfully removed, false otherwise.
	 */
	public boolean removeModel(Model model);


}
