/*
 * Drives the play, pause and stop controls of a sensor script player, keeping their enabled state,
 * and that of the file name field and browse button, in step with a five-value State. Changes to
 * the file name text and to the current ScriptPlayer arrive as property change events. They are
 * moved onto the event dispatch thread and turned into a State by updateControllerState, and
 * setState applies the matching enablement. Starting loads the script on a background thread, then
 * binds the progress slider and starts a new player on the event dispatch thread. The browse
 * button must be set before the file name field, because setting the field already calls setState;
 * the time slider must be set before the first start.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.beansbinding.adapters.JTextComponentAdapter;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.sensor.util.ScriptFailureListener;
import com.sun.kvem.sensor.util.ScriptLoader;
import com.sun.kvem.sensor.util.ScriptPlayer;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

class Controller implements ScriptFailureListener, PropertyChangeListener {
    /**
     * Control states; setState maps each one to a fixed enablement of the three actions, the file
     * name field and the browse button.
     */
    private enum State {
        /**
         * No script selected
         */
        NO_SCRIPT_NAME,
        /**
         * Script selected, but not playing
         */
        READY_TO_PLAY,
        /**
         * Script is loading
         */
        PREPARE_SCRIPT,
        /**
         * Script is playing
         */
        PLAYING,
        /**
         * Script is paused
         */
        PAUSED;
    }
    
    private StartAction startAction = new StartAction();
    private PauseAction pauseAction = new PauseAction();
    private StopAction stopAction = new StopAction();

    /**
     * The action icons are loaded from this directory under the toolkit library folder.
     */
    private static String imagesRoot = ToolkitDirs.LIB+"images"+File.separator;
    /**
     * Last state applied by setState; null until the file name field is first set.
     */
    private State state;
    
    /**
     * Script loader of scripts
     */
    private final ScriptLoader scriptLoader;
    
    /**
     * <p>
     * Property is set to NULL when:
     *    Script has been stopped.
     *    Script is finished.
     * </p>
     */
    private ScriptPlayer scriptPlayer;
    /**
     * Adapter that watches the file name field's text property; its change events drive state
     * updates, and it is replaced whenever a new field is set.
     */
    private JTextComponentAdapter textComponentAdapter;
    private JTextComponent fileNameTextField;
    private JButton browseButton;
    private JSlider progressSlider;
    /**
     * One-way binding from the loaded script's progress to the progress slider, replaced on each
     * successful start.
     */
    private Binding<Integer, Integer> timeSliderBinding;

    public Controller(ScriptLoader scriptLoader) {
        this.scriptLoader = scriptLoader;
    }

    public void setTimeSlider(JSlider progressSlider) {
        this.progressSlider = progressSlider;
    }

    public void setFileBrowseButon(JButton browseButton) {
        this.browseButton = browseButton;
        this.browseButton.addActionListener(new SelectFileActionListener());
    }
    
    /**
     * Setting the same field again is ignored. The old adapter stops notifying this controller
     * before the new one is attached. The initial state depends on whether the trimmed text is
     * empty, so a field holding only spaces counts as having no script name.
     */
    public synchronized void setFileNameTextField(JTextComponent fileNameTextField) {
        if (this.fileNameTextField == fileNameTextField) {
            return;
        }
        
        if (textComponentAdapter != null) {
            textComponentAdapter.removePropertyChangeListener(this);
        }
        this.fileNameTextField = fileNameTextField;
        if ("".equals(fileNameTextField.getText().trim())) {
            setState(State.NO_SCRIPT_NAME);
        }
        else setState(State.READY_TO_PLAY);
        
        textComponentAdapter = new JTextComponentAdapter(fileNameTextField, "text");
        textComponentAdapter.addPropertyChangeListener(this);
    }

    public Action getStartAction() {
        return startAction;
    }

    public Action getStopAction() {
        return stopAction;
    }

    public Action getPauseAction() {
        return pauseAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Runnable updateStateTask = new Runnable() {
            @Override
            public void run() {
                updateControllerState();

            }
        };
        // Events from anything other than the current player or the text adapter are dropped, so a
        // player already detached by setScriptPlayer cannot change the controls. The update is
        // moved to the event dispatch thread because setState asserts it runs there.
        if (scriptPlayer == evt.getSource() || textComponentAdapter == evt.getSource()) {
            if (SwingUtilities.isEventDispatchThread()) {
                updateStateTask.run();
            } else SwingUtilities.invokeLater(updateStateTask);

        }
    }

    /**
     * The text decides between NO_SCRIPT_NAME and READY_TO_PLAY first, then a live player
     * overrides that choice. A finished player is dropped and the state goes back to
     * READY_TO_PLAY, a playing one gives PLAYING and a paused one gives PAUSED. For example, a
     * playing player with a non-empty file name passes through READY_TO_PLAY and ends at PLAYING.
     */
    private synchronized void updateControllerState() {
        if ("".equals(textComponentAdapter.getText().trim())) {
            setState(State.NO_SCRIPT_NAME);
        }
        else setState(State.READY_TO_PLAY);
        
        if (scriptPlayer != null) {
            if (scriptPlayer.isFinished()) {
                setScriptPlayer(null);
                setState(State.READY_TO_PLAY);
            } else if (scriptPlayer.isPlaying()) {
                setState(State.PLAYING);
            } else if (scriptPlayer.isPaused()) {
                setState(State.PAUSED);
            }
        }
    }

    private synchronized void setState(State state) {
        assert SwingUtilities.isEventDispatchThread();
        
        // A repeated state returns early, so enablement is touched only on a real change.
        if (this.state == state) {
            return;
        }

        this.state = state;
        switch (state) {
            // While loading, every control is disabled, so neither the script name nor the actions
            // can change until the load result is handled.
            case PREPARE_SCRIPT:
                startAction.setEnabled(false);
                pauseAction.setEnabled(false);
                stopAction.setEnabled(false);

                fileNameTextField.setEnabled(false);
                browseButton.setEnabled(false);
                break;
            case NO_SCRIPT_NAME:
                startAction.setEnabled(false);
                pauseAction.setEnabled(false);
                stopAction.setEnabled(false);

                fileNameTextField.setEnabled(true);
                browseButton.setEnabled(true);
                break;
            case READY_TO_PLAY:
                startAction.setEnabled(true);
                pauseAction.setEnabled(false);
                stopAction.setEnabled(false);

                fileNameTextField.setEnabled(true);
                browseButton.setEnabled(true);
                break;
            case PAUSED:
                startAction.setEnabled(true);
                pauseAction.setEnabled(false);
                stopAction.setEnabled(true);

                fileNameTextField.setEnabled(false);
                browseButton.setEnabled(false);
                break;
            case PLAYING:
                startAction.setEnabled(false);
                pauseAction.setEnabled(true);
                stopAction.setEnabled(true);

                fileNameTextField.setEnabled(false);
                browseButton.setEnabled(false);
                break;
            default:
                assert false;
                break;
        }
    }
    
    /**
     * A failure reported by the player only makes the controller work out its state again from the
     * player's flags.
     */
    public void failure(Throwable e) {
        updateControllerState();
    }

    /**
     * Keeps listener registration tied to the current player: the previous player is detached
     * before the reference changes, and passing null leaves no player attached.
     */
    private void setScriptPlayer(ScriptPlayer newScriptPlayer) {
        if (this.scriptPlayer != newScriptPlayer && this.scriptPlayer != null) {
            this.scriptPlayer.removeFailureListener(this);
            this.scriptPlayer.removePropertyChangeListener(this);
        }
        this.scriptPlayer = newScriptPlayer;
        
        if (this.scriptPlayer != null) {
            scriptPlayer.addFailureListener(this);
            scriptPlayer.addPropertyChangeListener(this);
        }
    }

    /**
     * From READY_TO_PLAY the script is loaded on a new thread so the event dispatch thread stays
     * responsive, and the result is handled back on that thread. A null script shows an error
     * dialog and returns to READY_TO_PLAY. From PAUSED the existing player is started again
     * without reloading. Any other state is not expected here.
     */
    synchronized void performStartAction() {
        if (state == State.READY_TO_PLAY) {
            assert scriptPlayer == null;
            
            // PREPARE_SCRIPT blocks a second start while the load is running.
            setState(State.PREPARE_SCRIPT);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ScriptLoader.Script script = scriptLoader.loadScript(fileNameTextField.getText());

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (script != null) {
                                bindTimeSlider(script);
                                // The new player is attached before start is called, so this
                                // controller already receives the player's change events when
                                // playback begins.
                                setScriptPlayer(new ScriptPlayer(script));
                                scriptPlayer.start();
                                setState(State.PLAYING);
                            }
                            else {
                                JOptionPane.showMessageDialog(null, ToolkitResources.getString("SENSOR.SCRIPT_LOADING_FAILED"), ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
                                setState(State.READY_TO_PLAY);

                            }
                        }
                    });
                }
            }).start();
            
        }
        else if (state == State.PAUSED) {
            if (scriptPlayer != null) {
                scriptPlayer.start();
            }
        }
        else assert false;
    }

    /**
     * The earlier binding is released first, so a previous script's progress no longer moves the
     * slider. READ mode copies progress into the slider but not back.
     */
    private void bindTimeSlider(ScriptLoader.Script script) {
        if (timeSliderBinding != null) {
            timeSliderBinding.unbind();
        }

        timeSliderBinding = new Binding<Integer, Integer>(Binding.UpdateStrategy.READ, script.getCurrentProgressProperty(), new PropertyWrapper<Integer>(new JSliderAdapter(progressSlider, "value"), "value"));
        timeSliderBinding.bind();
    }

    /**
     * Pause keeps the player and asks it to stop, then lets the player's flags decide the new
     * state, which is PAUSED when the player reports being paused.
     */
    public synchronized void performPauseAction() {
        assert state == State.PLAYING;
        
        if (scriptPlayer != null) {
            scriptPlayer.tryStop();
        }
        
        updateControllerState();
    }

    /**
     * Stop asks the player to stop and then discards it, detaching its listeners, so the next
     * start loads the script again; resuming is possible only after pause.
     */
    public synchronized void performStopAction() {
        assert state == State.PLAYING || state == State.PAUSED;
        
        if (scriptPlayer != null) {
            scriptPlayer.tryStop();
        }

        setScriptPlayer(null);
        setState(State.READY_TO_PLAY);
    }

    /**
     * The start, pause and stop actions each use their localized tooltip as both name and short
     * description, with an icon from imagesRoot, and delegate to the matching perform method.
     */
    class StartAction extends AbstractAction {
        public StartAction() {
            String tooltip = ToolkitResources.getString("SENSOR.TOOLTIP_START");
            putValue(AbstractAction.NAME, tooltip);
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(imagesRoot + "Play_Btn.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performStartAction();
        }
    }

    class PauseAction extends AbstractAction {
        public PauseAction() {
            String tooltip = ToolkitResources.getString("SENSOR.TOOLTIP_PAUSE");
            putValue(AbstractAction.NAME, tooltip);
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(imagesRoot + "Pause_Btn.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performPauseAction();
        }
    }

    class StopAction extends AbstractAction {
        public StopAction() {
            String tooltip = ToolkitResources.getString("SENSOR.TOOLTIP_STOP");
            putValue(AbstractAction.NAME, tooltip);
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(imagesRoot + "Stop_Btn.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performStopAction();
        }
    }
        
     /**
      * The chosen file's absolute path is written into the field. That text change reaches
      * propertyChange through the adapter and updates the state; cancelling leaves the field
      * unchanged.
      */
     class SelectFileActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fileChooser=new JFileChooser();
            int returnVal = fileChooser.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                fileNameTextField.setText(file.getAbsolutePath());
            }
        }
    }

}
