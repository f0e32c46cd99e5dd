package com.renvozo.mtcommunity.common;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.List;

/**
 * JsonListHelper as a greenDAO column converter: a list column is kept as JSON text.
 */
public class ListConverter<T> extends JsonListHelper<T> implements PropertyConverter<List<T>, String> {

    @Override
    public List<T> convertToEntityProperty(String databaseValue) {
        return fromJson(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(List<T> entityProperty) {
        return toJson4(entityProperty);
    }
}
