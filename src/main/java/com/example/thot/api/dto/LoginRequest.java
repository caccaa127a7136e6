package com.example.thot.api.dto;

/**
 * Body of api/login; the field names are the JSON keys.
 */
public class LoginRequest {
    public String email;
    /**
     * Sent as given; the test backend trims both and answers 400 when either is empty.
     */
    public String senha;

    public LoginRequest(String email, String senha) {
        this.email = email;
        this.senha = senha;
    }
}
