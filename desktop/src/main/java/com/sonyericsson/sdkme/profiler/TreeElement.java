/*
 * Builds a profiling call tree where each node is one method reached along one call path, holding
 * its call count and its own time; nodes link to their parent and to children keyed by method id,
 * and subtree totals are summed on demand.
 */
package com.sonyericsson.sdkme.profiler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TreeElement {
	private int methodId;
	private int elementId;
	private TreeElement parent;
	private Map<Integer,TreeElement> children = new HashMap<Integer, TreeElement>();
	private int nbrOfCalls;
	private long timeInMethod;
	
	public TreeElement(int elementId, TreeElement parent, String method, int methodId) {
		this.methodId = methodId;
		this.elementId = elementId;
		this.parent = parent;
		nbrOfCalls = 1;
		timeInMethod = 0;
		if(parent != null) {
			// A child registers itself with its parent on construction; a second child with the
			// same method id replaces the first in the map.
			parent.children.put(methodId, this);
		}
	}

	public int getElementId() {
		return elementId;
	}
	
	public int getMethodId() {
		return methodId;
	}
	
	public TreeElement getParent() {
		return parent;
	}
	
	public int getDepth() {
		int result = 0;
		if(parent != null) {
			result = 1 + parent.getDepth();
		}
		return result;
	}
	
	public boolean hasChild(int methodId) {
		return getChild(methodId) != null;
	}
	
	public TreeElement getChild(int methodId) {
		return children.get(methodId);
	}
	
	public Collection<TreeElement> getChildren() {
		return children.values();
	}
	
	public void increaseNumberOfCalls() {
		this.nbrOfCalls++;
	}
	
	public int getNbrOfCalls() {
		return nbrOfCalls;
	}
	
	public void addTimeInMethod(long time) {
		this.timeInMethod += time;
	}
	
	public long getTimeInMethod() {
		return this.timeInMethod;
	}
	
	/**
	 * Own time plus every descendant's total, found recursively; own 5 with children totalling 3
	 * and 2 gives 10.
	 */
	public long getTotalTimeUsed() {
		long time = getTimeInMethod();
		
		for(TreeElement child : children.values()) {
			time += child.getTotalTimeUsed();
		}
		
		return time;
	}
	
}
