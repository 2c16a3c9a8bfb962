/*
 * Stack API on top of Vector that stores nothing. push, pop and peek return null, empty returns
 * false and search returns 0 for any argument.
 */
package java.util;

public
class Stack extends Vector {

    public Stack() {
	super(0);
    }

  
    public Object push(Object item) {
	
	return null;
    }

    
    synchronized public Object pop() {
	
	return null;
    }

   
    synchronized public Object peek() {
	
	return null;
    }

    
    public boolean empty() {
	
	return false;
    }

  
    synchronized public int search(Object o) {
	
	return 0;
    }
}
