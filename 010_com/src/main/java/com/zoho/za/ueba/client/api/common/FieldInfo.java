/*
 * Generic holder pairing a key of any type with a Long id, with setters that return this so calls
 * can be chained. Equality, hash code and text form depend on the key alone, so two instances with
 * the same key but different ids are equal.
 */
package com.zoho.za.ueba.client.api.common;

import java.util.Objects;

public class FieldInfo<T>
{
    protected T fieldKey = null;
    protected Long fieldID = null;
    
    public Long getFieldID()
    {
        return fieldID;
    }
    
    public FieldInfo<T> setFieldID(Long fieldID)
    {
        this.fieldID = fieldID;
        return this;
    }
    
    public T getFieldKey()
    {
        return fieldKey;
    }
    
    public FieldInfo<T> setFieldKey(T fieldKey)
    {
        this.fieldKey = fieldKey;
        return this;
    }
    
    @Override
    public String toString()
    {
        return String.valueOf(fieldKey);
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        FieldInfo<?> fieldInfo = (FieldInfo<?>) o;
        // This instance's key must be non-null here, and the id is not compared.
        return fieldKey.equals(fieldInfo.fieldKey);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(fieldKey);
    }
}
