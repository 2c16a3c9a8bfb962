package com.sonyericsson.sdkme.tools;

/**
 * Stores majority of information about a single active midlet on the handset.
 */
public final class MidletEntry {

  final Suite owner;
  String name = null;
  String key = null;

  /**
   * Initialize a MidletEntry object.
   *
   * @param parent a reference to the Suite object which holds this entry.
   * @param name name of midlet currently running.
   * @param key application key of midlet.
   */
  public MidletEntry(Suite parent, String name, String key) {
    owner = parent;
    this.name = name;
    this.key = key;
  }

  /** Get string representation of MidletEntry object. */
  public final String toString() {
    return name;
  }

  /** Get hashcode value of this object. */
  public final int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // Hash and equals use key and name only, so they stay consistent. Changing either while the
    // entry sits in a hash collection hides it.
    result = PRIME * result + ((key == null) ? 0 : key.hashCode());
    result = PRIME * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  /** Compare given object with this one. */
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match is required. The owner Suite is ignored, so same name and key in different
    // suites compare equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MidletEntry other = (MidletEntry) obj;
    // Two null keys count as equal; a null and a non-null key do not.
    if (key == null) {
      if (other.key != null) {
        return false;
      }
    } else if (!key.equals(other.key)) {
      return false;
    }
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    return true;
  }

  /** Get a pointer to the Suite object to which this entry belongs to. */
  public final Suite getOwner() {
    return owner;
  }

  /** Get name/FQCN of midlet which this entry describes. */
  public final String getName() {
    return name;
  }

  /** Get key of midlet which this entry describes. */
  public final String getKey() {
    return key;
  }
}
