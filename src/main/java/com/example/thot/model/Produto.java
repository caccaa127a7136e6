package com.example.thot.model;

/**
 * validadeMillis is preferred over data_validade when both are present and positive.
 */
public class Produto {
    public int id;
    public String nome;
    public String categoria;
    public double preco;
    public int estoque;
    public boolean ativo;

    // validadeMillis = timestamp em ms
    public Long validadeMillis;

    // se o backend enviar string no formato yyyy-MM-dd
    public String data_validade;
}
