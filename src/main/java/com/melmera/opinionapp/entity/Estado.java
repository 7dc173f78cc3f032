/*
 * Serializable state record holding id, name and sigla, with getters only for id and name.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Estado implements Serializable {

    private int id;
    private String nome;
    private String sigla;

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

}
