/*
 * Serializable city record with id and name getters, linked to an Estado.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Cidade implements Serializable {

    private int id;
    private String nome;
    /**
     * Starts as a new empty Estado rather than null.
     */
    private Estado estado = new Estado();

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

}
