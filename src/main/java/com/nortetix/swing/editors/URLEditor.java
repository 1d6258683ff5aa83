/*
 * Edits URL properties, turning text into a URL with the URL constructor and back into text with
 * toExternalForm.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyChangeEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class URLEditor extends GenericEditor
{
    private URL value;

    public URLEditor()
    {
        super();
    }

    public void setValue( Object value )
    {
        Object oldValue = this.value;
        this.value = (URL)value;
        // Unlike NumberEditor, a direct set also raises a change event, with a null property name.
        firePropertyChangeEvent( new PropertyChangeEvent( this, null, oldValue, this.value ) );
    }

    public Object getValue()
    {
        return value;
    }

    public String getAsText()
    {
        // Returns null text for a null value, where NumberEditor returns an empty string.
        if(value==null) return null;
        return value.toExternalForm();
    }

    public void setAsText( String text ) throws IllegalArgumentException
    {
        Object oldValue = value;
        if( text == null || text.length() == 0 )
        {
            value = null;
        }
        else
        {
            try
            {
                value = new URL( text );
            }
            catch (MalformedURLException e)
            {
                // The MalformedURLException is not attached as the cause.
                throw new IllegalArgumentException( text + " is not a valid URL" );
            }
        }
        firePropertyChangeEvent( new PropertyChangeEvent( this, null, oldValue, value ) );
    }
}
