/*
 * A room identified only by its label: equals and hashCode compare the label, with null allowed,
 * so two instances with the same label are interchangeable as map keys. toString returns the
 * label, and RoomComparator orders rooms by it ignoring case.
 */
package de.tordelia.wizepanel.core.adapters.types;

import java.util.Comparator;

/**
 * Represents a single room used in a RoomGraph.
 */
public class SimpleEventsRoom {
    /**
     * Package-private, so other classes in this package read the label directly.
     */
    String label;
    
    public SimpleEventsRoom(String label) {
        this.label = label;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SimpleEventsRoom other = (SimpleEventsRoom) obj;
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return label;
    }
    
    public static class RoomComparator implements Comparator<SimpleEventsRoom> {
        @Override
        public int compare(SimpleEventsRoom r1, SimpleEventsRoom r2) {
            // Ignores case while equals does not, so "Hall" and "hall" compare as 0 yet are
            // unequal.
            return r1.toString().compareToIgnoreCase(r2.toString());
        }
    }
    
}
