/*
 * Swing panel that edits one channel's value through a slider and a formatted text field, with the
 * unit beside them under a titled border. The constructor lays out the widgets once. bind then
 * sets the range, ticks and number format from a Channel and ties both widgets to the channel's
 * value property, and unbind releases those bindings. Both methods must run on the event dispatch
 * thread, and unbind expects a bind before it.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.sensor.model.Channel;
import com.sun.kvem.sensor.model.MeasurementRange;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

/**
 * Component showing controllers for a single channel.
 */
class ChannelControllerPanel extends JPanel {
    JPanel captionPanel = new JPanel();
    JLabel channelNameLabel = new JLabel();
    JSlider valueSlider = new JSlider(JSlider.HORIZONTAL);
    NumberFormatter valueNumberFormatter = new NumberFormatter();
    JFormattedTextField valueTextField = new JFormattedTextField(valueNumberFormatter);
    JLabel channelUnitLabel = new JLabel();
    /**
     * Bindings created by bind and released by unbind; they are null before the first bind and
     * after unbind.
     */
    private Binding<BigDecimal, Integer> valueSliderBinding;
    private Binding<BigDecimal, BigDecimal> valueTextFieldBinding;

    public ChannelControllerPanel() {
        // Use BigDecimals for precision
        valueNumberFormatter.setValueClass(BigDecimal.class);
        
        setLayout(new java.awt.BorderLayout());
        captionPanel.setLayout(new java.awt.GridBagLayout());
        
        valueSlider.setPaintLabels(true);
        valueSlider.setPaintTicks(true);
        
        java.awt.GridBagConstraints gridBagConstraints;
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The slider takes extra width at 8:1 against the text field, while the unit label keeps
        // its preferred width.
        gridBagConstraints.weightx = 8.;
        captionPanel.add(valueSlider, gridBagConstraints);
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.;
        captionPanel.add(valueTextField, gridBagConstraints);
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.;
        captionPanel.add(channelUnitLabel, gridBagConstraints);
        
        add(captionPanel, java.awt.BorderLayout.NORTH);
    }

    public void bind(Channel channel) {
        assert SwingUtilities.isEventDispatchThread();
        
        captionPanel.setBorder(BorderFactory.createTitledBorder(channel.getName()));
        
        channelNameLabel.setText(channel.getName());
        channelUnitLabel.setText(channel.getUnit());
        
        MeasurementRange measurementRange = channel.getMeasurementRange();
        // This span is used only for tick spacing and is truncated to int: smallest 0 and largest
        // 100 give 100, so major ticks fall every 20 and minor ticks every 10. A span under 5
        // gives a major spacing of 0.
        int range = measurementRange.getLargest().subtract(measurementRange.getSmallest()).intValue();
        // Value starts at the smallest value and extent at 0. The real value arrives once the
        // bindings below are bound.
        valueSlider.getModel().setRangeProperties(measurementRange.getSmallest().intValue(), 0, measurementRange.getSmallest().intValue(), measurementRange.getLargest().intValue(), false);
        valueSlider.setMajorTickSpacing(range / 5);
        valueSlider.setMinorTickSpacing(range / 10);
        
        // Data type 2 = int, 1 = double
        if (channel.getDataType() == 2) {
            valueNumberFormatter.setFormat(DecimalFormat.getIntegerInstance());
        } else if (channel.getDataType() == 1) {
            valueNumberFormatter.setFormat(DecimalFormat.getNumberInstance());
        }
        // Any other data type keeps the format left by an earlier bind. The formatter bounds match
        // the slider's range, so typed values outside the channel's measurement range are not
        // accepted.
        valueNumberFormatter.setMinimum(measurementRange.getSmallest());
        valueNumberFormatter.setMaximum(measurementRange.getLargest());
        
        PropertyAdapter valueProperty = channel.getValueProperty();
        // Both bindings use the same value property in READ_WRITE mode, so the slider, which works
        // in Integer, and the text field, which works in BigDecimal, each read from and write to
        // that one property.
        valueSliderBinding = new Binding<BigDecimal, Integer>(
                Binding.UpdateStrategy.READ_WRITE, valueProperty,
                new PropertyWrapper<Integer>(
                    new JSliderAdapter(valueSlider, "value"),
                    "value"
        ));
        
        valueTextFieldBinding = new Binding<BigDecimal, BigDecimal>(
                Binding.UpdateStrategy.READ_WRITE, valueProperty,
                new PropertyWrapper<BigDecimal>(
                    valueTextField,
                    /* property name */ "value"
        ));
        
        // Binding happens after the range and formatter limits are set, so the first value arrives
        // in widgets already configured for this channel.
        valueSliderBinding.bind();
        valueTextFieldBinding.bind();
        
        // The field's size is pinned after binding, when it shows the channel's value, so its
        // width stays fixed as later values are typed or pushed in.
        valueTextField.setMinimumSize(valueTextField.getPreferredSize());
        valueTextField.setMaximumSize(valueTextField.getPreferredSize());
    }

    public void unbind() {
        assert SwingUtilities.isEventDispatchThread();
        
        // Both bindings are dereferenced here, so calling this without a prior bind, or twice in a
        // row, throws NullPointerException; the fields are cleared afterwards.
        valueSliderBinding.unbind();
        valueTextFieldBinding.unbind();
        valueSliderBinding=null;
        valueTextFieldBinding=null;
    }


}
