/*
 * Sale record with the same fields as VendaResponse.
 */
package com.example.thot.model;

public class Venda {
    public int id;
    public String data_hora;
    public double total;
    public int usuario_id;
    public String usuario_nome;
    public String forma_pagamento;
}
