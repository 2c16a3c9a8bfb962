package com.sonyericsson.sdkme.resourcemonitor.api;

import java.io.Serializable;

/**
 * Interface that represents an existing resource.
 * Instances that implement this interface will be
 * used to represent registered resources.
 */
public interface Resource extends Serializable {

    /**
     * Indicates that this Resource represents a global resource, i.e. one that is defined on a system level.
     * See {@link Resource#APPLICATION_RESOURCE} for a definition of application resource.
     */
    public static final int GLOBAL_RESOURCE = 1;

    /**
     * Indicates that this Resource represents a resource defined for an specific Source (application).
     * See {@link Resource#GLOBAL_RESOURCE} for a definition of global application.
     */
    public static final int APPLICATION_RESOURCE = 2;

    /**
     * Gives the minimum sampling value of the resource.
     * Can return null if no such value exists
     *
     * @return the minimum value
     */
    public Long getMinimum();

    /**
     * Gives the maximum sampling value of the resource.
     * Can return null if no such value exists
     *
     * @return the maximum value
     */
    public Long getMaximum();

    /**
     * Gets the unit type to be used for labels in the GUI view for the resource.
     *
     * @return Unit in plain text, e.g. "MB" as a String.
     */
    public String getUnit();

    /**
     * Gets the resource's category (a string) to be used for grouping resources in the GUI view.
     *
     * @return Resource category in plain text as a String, e .g. "CPU".
     */
    public String getCategory();

    /**
     * Gets the resource's name (a string) to be used for titles etc. in the GUI view.
     *
     * @return Resource name in plain text as a String, e .g. "CPU User".
     */
    public String getName();

    /**
     * Gets a description of the resource.
     *
     * @return Resource description as a String, e .g. "Indicates how much resources in percent (0-100%) that are used in user mode".
     */
    public String getDescription();

    /**
     * Gets the source id from which this resource was received.
     * <p>
     * The source Id should have the following format:<br>
     * "&lt;source type>:&lt;source id>" <br>
     *
     * e.g. "bluetooth:1234754115644"
     * </p>
     *
     * @return Source id as a String.
     */
    public String getSource();

    /**
     * Get the context of this resource.
     * Ex. an application identifier for an application resource could be:
     * <ul>
     * <li>Unknown: "" (empty String)</li>
     * <li>Java "com.myapp"</li>
     * <li>Native: "myapp"</li>
     * </ul>
     * <br/>
     * <br/>
     * The context of global source is an empty string.
     *
     * @return the context of this resource
     */
    public String getContext();

    /**
     * Gets the resource type.
     *
     * @return Resource type, e.g {@link #GLOBAL_RESOURCE} or {@link #APPLICATION_RESOURCE}
     */
    public int getType();
}
