/*
 * Serializable pair of a numeric type id and its name, set directly or through the two-argument
 * constructor.
 */
package com.telmetia.app.entity;

import java.io.Serializable;

public class Type implements Serializable {

    public Integer typeId;
    public String typeName;

    public Type() {
    }

    public Type(Integer typeId, String typeName) {

        this.typeId = typeId;
        this.typeName = typeName;
    }


}
