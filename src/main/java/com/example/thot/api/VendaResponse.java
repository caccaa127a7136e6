/*
 * Plain record for one sale returned by the sales listing endpoint.
 */
package com.example.thot.api;

public class VendaResponse {

    public int id;
    public String data_hora;
    public String forma_pagamento;
    public int usuario_id;
    public String usuario_nome;
    public double total;
}
