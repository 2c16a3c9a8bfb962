package com.sonyericsson.sdkme.resourcemonitor;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.core.Persistable;

/**
 * This class describe a resource registered in the resource manager.
 */
public final class ResourceImpl implements Resource, Persistable {

    /**
     * Resource category value category: category of this resource. E.g. memory.
     */
    private String category = null;

    /**
     * Resource context value context: context of this resource. E.g. processId.
     */
    private String context = null;

    /**
     * Resource description.
     */
    private String description;

    /**
     * Resource name.
     */
    private String name;

    /**
     * Resource unit. E.g. Mb.
     */
    private String unit;

    /**
     * Something indicating how to retrieve resource.
     */
    private String source;

    /**
     * Minimum resource limit.
     */
    private long minimum;

    /**
     * Maximum resource limit.
     */
    private long maximum;

    /**
     * Resource type.
     */
    private int type;

    /**
     * Constructor.
     * 
     * @param category
     *            Category
     * @param context
     *            Context
     * @param description
     *            Description
     * @param name
     *            Name
     * @param unit
     *            Unit
     * @param source
     *            Source
     * @param minimum
     *            Minimum limit
     * @param maximum
     *            Maximum limit
     * @param type
     *            Resource type
     */
    public ResourceImpl(final String category, final String context, final String description, final String name,
        final String unit, final String source, final long minimum, final long maximum, final int type) {
        this.category = category;
        this.context = context;
        this.description = description;
        this.name = name;
        this.unit = unit;
        this.source = source;
        this.minimum = minimum;
        this.maximum = maximum;
        this.type = type;
    }

    /**
     * @return Category
     */
    public final String getCategory() {
        return this.category;
    }

    /**
     * @return Description
     */
    public final String getDescription() {
        return this.description;
    }

    /**
     * @return Name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * @return Unit
     */
    public final String getUnit() {
        return this.unit;
    }

    /**
     * @return Context
     */
    public final String getContext() {
        return this.context;
    }

    /**
     * @return Source
     */
    public final String getSource() {
        return this.source;
    }

    /**
     * @return Minimum limit
     */
    public final Long getMinimum() {
        return this.minimum;
    }

    /**
     * @return Maximum limit
     */
    public final Long getMaximum() {
        return this.maximum;
    }

    /**
     * @return Resource type
     */
    public final int getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Each field goes on its own line after a leading newline; null fields print as "null".
        return "\nName: " + name + "\n" + "Category: " + category + "\n" + "Description: " + description + "\n"
            + "Context: " + context + "\n" + "Unit: " + unit + "\n" + "Source: " + source + "\n" + "Minimum: "
            + minimum + "\n" + "Maximum: " + maximum + "\n" + "Type: " + type + "\n";
    }

    /**
     * Only category, context and name feed the hash, matching the fields compared in equals; keep
     * the two methods in step when identity fields change.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, so a descriptor with all three fields null hashes to 31 * 31
        // * 31 = 29791.
        result = prime * result + ((this.category == null) ? 0 : category.hashCode());
        result = prime * result + ((this.context == null) ? 0 : context.hashCode());
        result = prime * result + ((this.name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Descriptors with the same category, context and name are equal even when description, unit,
     * source, limits or type differ, so a hash set keeps only one of them.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ResourceImpl other = (ResourceImpl) obj;
        // A null field equals only another null field; null on one side and a value on the other
        // is unequal.
        if (this.category == null) {
            if (other.category != null) {
                return false;
            }
        } else if (!this.category.equals(other.category)) {
            return false;
        }
        if (this.context == null) {
            if (other.context != null) {
                return false;
            }
        } else if (!this.context.equals(other.context)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }

        return true;
    }
}
