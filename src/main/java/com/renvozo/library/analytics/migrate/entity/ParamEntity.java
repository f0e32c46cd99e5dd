package com.renvozo.library.analytics.migrate.entity;

/** One parameter of an event: name and value. */
public class ParamEntity {
    public String param_name;
    public String param_value;
}
