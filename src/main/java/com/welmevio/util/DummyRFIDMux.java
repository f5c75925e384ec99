/*
 * Implements RFIDMux without real behavior. Getters return null or 0, setters and hidden-attribute
 * methods do nothing, and the three setParameterIfNotExists overloads throw
 * RuntimeException("NOT_IMPLEMENTED"). Only compareTo has logic: it orders instances by identity
 * hash code.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.reader.RFIDMux;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;

public class DummyRFIDMux implements RFIDMux
{
    @Override
    public int compareTo(Object o)
    {
        // equals is not overridden, so the same instance compares as 0; distinct instances are
        // ordered by identity hash code so that the ordering is symmetric.
        if (this.equals(o))
        {
            return 0;
        }
        // identityHashCode(null) is 0, so a null argument is still ordered. Two distinct objects
        // that share an identity hash compare as 0; for example, h1 = 5 and h2 = 9 give -1.
        int h1 = System.identityHashCode(this);
        int h2 = System.identityHashCode(o);
        return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
    }

    public String getModel()
    {
        return null;
    }

    public int getInPorts()
    {
        // With zero input and output ports, callers see a mux that exposes no ports.
        return 0;
    }

    public int getOutPorts()
    {
        return 0;
    }

    public Map toXMap()
    {
        // toXMap returns null and fromXMap ignores its map, so serializing this object carries no
        // state.
        return null;
    }

    public void fromXMap(Map m) throws InvalidFormatException
    {
    }

    public void addHiddenAttribute(String att)
    {
    }

    public void addHiddenAttributes(Collection<String> atts)
    {
    }

    public Object getParameter(Param param)
    {
        return null;
    }

    public void setParameter(Param param, Object value) throws ParamException
    {
    }

    public void setParameterIfNotExists(Param param, Object value) throws ParamException
    {
        // This throws an unchecked RuntimeException rather than ParamException, so callers that
        // catch only ParamException will not intercept it.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void setParameterIfNotExists(Param param, int value) throws ParamException
    {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void setParameterIfNotExists(Param param, long value) throws ParamException
    {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public Object[] getParameterOptions(Param param)
    {
        return null;
    }

    public int getIntParameter(Param param) throws ParamException
    {
        // The numeric getters return 0 for every parameter, while getParameter returns null.
        return 0;
    }

    public long getLongParameter(Param param) throws ParamException
    {
        return 0L;
    }

    public void setParameter(Param param, int value) throws ParamException
    {
    }

    public void setParameter(Param param, long value) throws ParamException
    {
    }
}
