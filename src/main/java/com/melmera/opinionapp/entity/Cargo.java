/*
 * Serializable pair of an integer id and a name, with no methods.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Cargo implements Serializable {

    private int id;
    private String nome;

}
