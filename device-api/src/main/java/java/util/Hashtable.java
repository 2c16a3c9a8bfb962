/*
 * Untyped hash table API that keeps no entries: queries return fixed values and mutators have
 * empty bodies. Callers get size 0 and isEmpty false. They get null from get, put, remove, keys,
 * elements and toString, and false from both contains checks, whatever was put in before.
 */
package java.util;

public class Hashtable
{
    
    public Hashtable(int initialCapacity)
    {
        
    }
    
    public Hashtable()
    {
        // Delegates with capacity 0, so both constructors end in the same empty body.
        this(0);
    }
    
    public int size()
    {
        return 0;
    }
    
    public boolean isEmpty()
    {
        return false;
    }
    
    public synchronized Enumeration keys()
    {
        return null;
    }
    
    public synchronized Enumeration elements()
    {
        return null;
    }
    
    public synchronized boolean contains(Object value)
    {
        return false;
    }
    
    public synchronized boolean containsKey(Object key)
    {
        return false;
    }
    
    public synchronized Object get(Object key)
    {
        return null;
    }
    
    protected synchronized void rehash()
    {
    
    }
    
    public synchronized Object put(Object key, Object value)
    {
        return null;
    }
    
    public synchronized Object remove(Object key)
    {
        return null;
    }
    
    public synchronized void clear()
    {
        
    }
    
    public synchronized String toString()
    {
        return null;
    }
    
}
