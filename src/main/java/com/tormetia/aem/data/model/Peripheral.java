/*
 * Holds a single peripheral name, set in the constructor and marked @Expose for Gson.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

public class Peripheral {

    @Expose
    private String name;

    public String getName() {
        return name;
    }

    public Peripheral(String name) {
        this.name = name;
    }
}
