/*
 * Login result: company id and name, plus status and message.
 */
package com.example.thot.api.dto;

public class LoginResponse {

    public String nome_fantasia;
    public int empresa_id;
    public String status;
    public String mensagem;

}
