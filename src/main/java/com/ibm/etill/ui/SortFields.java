package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.text.Collator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds the sort keys for one screen and role. sortFields and sortDirections are parallel Vectors:
 * index 0 is the primary key, and direction 0 is ascending, 1 descending.
 */
public class SortFields
{
    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";



    private Screen screen;

    
    
    private String role;

    

    private Locale collatorLocale;
    



    private Vector sortFields;



    private Vector sortDirections;



    public SortFields(Screen screen, String role, Locale collatorLocale)
    {
        this.screen = screen;

        this.role = role;

        this.collatorLocale = collatorLocale;

        sortFields = new Vector();
        
        sortDirections = new Vector();
        
        Field field;
        int direction;
        
        // Starts from the screen's configured sort fields for this role, in their configured
        // order.
        Enumeration e1 = screen.getSortFields(role).elements();
        
        while (e1.hasMoreElements()) {
            field = (Field)e1.nextElement();
            direction = field.getSortDirection();

            sortFields.addElement(field.getFieldID());
            sortDirections.addElement(new Integer(direction));
        }

    }
    
    
    
    
    /**
     * Removes from both Vectors at the same index so they stay aligned.
     */
    public void removeSortField(String fieldID)
    {
        for (int i = 0; i < sortFields.size(); i++) {
            if (sortFields.elementAt(i).equals(fieldID)) {
                sortFields.removeElementAt(i);
                sortDirections.removeElementAt(i);
            }
        }
    }
    
    
    
    
    
    
    public void addSortField(String fieldID, int direction)
    {
        // Removing first keeps each field in the list only once before it is put in front as the
        // primary key.
        removeSortField(fieldID);
        
        // A field the screen does not define for this role is not added, but any earlier entry for
        // it has already been removed.
        if (screen.getField(fieldID, role) != null) {
            sortFields.insertElementAt(fieldID, 0);
            sortDirections.insertElementAt(new Integer(direction), 0);
        }
    }
    
    
    
    
    
    
    /**
    * Makes fieldID the primary sort field; if it already is, its direction
    * is toggled between ascending (0) and descending (1).
    */
    public void addSortField(String fieldID)
    {
        int direction = 0;
        
        // Only the current primary field flips direction. For example, with "amount":0 in front,
        // addSortField("amount") gives "amount":1. Any other field starts ascending.
        if (sortFields.size() > 0 &&
            ((String)sortFields.elementAt(0)).equals(fieldID)) {
            direction = ((Integer)sortDirections.elementAt(0)).intValue();
            direction = direction == 0 ? 1 : 0;
        }
        
        addSortField(fieldID, direction);
    }




    public String toString()
    {
        StringBuffer sb = new StringBuffer("SortFields(");
        
        for (int i = 0; i < sortFields.size(); i++) {
            sb.append(sortFields.elementAt(i)+":"+sortDirections.elementAt(i)+" ");
        }
        
        sb.append(")");
        
        return sb.toString();
    }



    /**
    * Sorts the list of PSObjects by the current sort fields using quicksort.
    */
    public void sort( Vector objects )
    {
        // Null or fewer than two elements are left as they are. quicksort reads position bottom,
        // so it needs at least one element.
        if( objects == null || objects.size( ) < 2 )
            return;

        quicksort( objects, 0, objects.size( ) - 1 );

        return;
    }




    /**
    * Routine to sort a vector using quicksort.
    *
    *
    * 1. Use the object in the first position as the pivot.
    * 2. Going from the right until the left-right pointers meet,
    *    put any elements less than the pivot value to left of the pivot,
    *    replacing elements that are already in their correct position.
    * 3. Perform the same procedure going from the left
    * 4. Recurse on left and right parts of the array
    */

    private void quicksort( Vector objects, int bottom, int top )
    {
        int hole;
        int i = bottom;
        int j = top;

        // The pivot is copied out, leaving a hole at bottom. Values are then moved into the hole
        // alternately from the right and the left end.
        Object pivotValue = objects.elementAt( bottom );
        Object rightValue;
        Object leftValue;

        while( i < j ) {

            // Compare the right to pivot
            for( ; i<j && compare(
                    (PSObject)objects.elementAt( j ),
                    (PSObject)pivotValue ) > 0; j-- )
                ;

            // If the left pointer is to the left of the right,
            // move the right value to the hole by left of the pivot
            // and advance the left pointer
            if( i<j )
            {
                // The value at j is not greater than the pivot. It fills the hole at i, and j
                // becomes the new hole.
                rightValue = objects.elementAt( j );
                objects.setElementAt( rightValue, i );
                i++;


                // Perform same actions on the other side.
                for( ; i<j && compare(
                        (PSObject)objects.elementAt( i ),
                        (PSObject)pivotValue ) < 0; i++ )
                    ;

                if( i<j ) {
                    leftValue = objects.elementAt( i );
                    // The value at i is not less than the pivot. It fills the hole at j, and i
                    // becomes the new hole.
                    objects.setElementAt( leftValue, j );
                    j--;
                }

            }

        }

        // Place the original pivot value in the correct hole
        hole = j;

        // When i meets j, the remaining hole is the pivot's final place: values left of it compare
        // <= pivot and values right of it compare >= pivot.
        objects.setElementAt( pivotValue, j );

        // Ranges of one element or none are not recursed into.
        if( bottom < (hole - 1) )
        {
            quicksort( objects, bottom, hole - 1 );
        }

        if( top > (hole + 1) )
        {
            quicksort( objects, hole + 1, top );
        }

        return;
    }



    /**
    * Compares two PSObjects and compares the data that they contain to produce
    * a final result as to the ordering of the two objects.
    *
    * It is assumed that the objects are of the same type.
    *
    * @param PSObject a The first object to compare with the second
    * @param PSObject the second object to compare with the first
    *
    * @return int The ordering result.  This a negative integer, zero,
    *      or a positive integer as the first argument is less than, equal
    *      to, or greater than the second.
    */
    private int compare(PSObject a, PSObject b)
    {
        String fieldID;
        
        int direction, comparison = 0;
        
        // Keys are compared in priority order, and the first nonzero result decides. If every key
        // is equal the result is 0.
        for (int i = 0; i < sortFields.size(); i++) {
            fieldID = (String)sortFields.elementAt(i);
            direction = ((Integer)sortDirections.elementAt(i)).intValue();
            
            comparison = compare(a, b, fieldID);
            
            // 1 means descending
            if (direction == 1) {
                // Negating reverses the whole per-field result, so in descending order nulls move
                // to the front.
                comparison = -comparison;
            }
            
            if (comparison != 0) {
                break;
            }
        }


        return( comparison );
    }


    /**
    * Method to compare two objects using a specific fieldID.
    */
    private int compare(PSObject a, PSObject b, String fieldID)
    {
        if (fieldID == null) {
            return(0);
        }
        
        Object aValue = a.getPropertyValue(fieldID);
        Object bValue = b.getPropertyValue(fieldID);

        int comparison = 0;

        
        if (aValue == null && bValue == null) {
            comparison = 0;
        } else if (aValue == null) {
            // With ascending order, a null value sorts after any non-null value.
            comparison = 1;
        } else if (bValue == null) {
            comparison = -1;
        } else if (aValue instanceof Date && bValue instanceof Date) {
            comparison = ((Date)aValue).before((Date)bValue) ? -1 : (((Date)aValue).after((Date)bValue) ? 1 : 0);
        } else if (aValue instanceof Integer && bValue instanceof Integer) {
            comparison = ((Integer)aValue).intValue() - ((Integer)bValue).intValue();
        } else {
            try {
                // Values that both parse as int compare numerically, so "10" sorts after "9". If
                // either fails to parse, both are compared as text with the Collator for
                // collatorLocale.
                int aInt = Integer.parseInt(aValue.toString());
                int bInt = Integer.parseInt(bValue.toString());
                comparison = aInt - bInt;
            } catch (NumberFormatException nfe) {
                Collator collator = Collator.getInstance(collatorLocale);
                comparison = collator.compare(aValue.toString(), bValue.toString());
            }
        }
        
        return(comparison);
    }


}
