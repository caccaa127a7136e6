/*
 * Holds one online sale with public snake_case fields, read directly by the online sales adapter.
 * The getters shield callers from null text: they give an empty string, or "Não informado" for
 * client data.
 */
package com.example.thot.api;

public class VendaOnlineResponse {
    public int id;
    public String data_hora;
    public double total;
    public String status;
    public String status_envio;
    public String cliente_nome;
    public String cliente_telefone;

    public int getId() {
        return id;
    }

    public String getDataHora() {
        return data_hora != null ? data_hora : "";
    }

    public double getTotal() {
        return total;
    }

    public String getStatus() {
        return status != null ? status : "";
    }

    public String getStatusEnvio() {
        return status_envio != null ? status_envio : "";
    }

    /**
     * Picks a status by checking status_envio first, then status, and treats whitespace-only text
     * as missing. It returns the chosen value untrimmed: status_envio "  " with status "PAGO"
     * gives "PAGO".
     */
    public String getStatusParaResumo() {
        if (status_envio != null && !status_envio.trim().isEmpty()) {
            return status_envio;
        }
        if (status != null && !status.trim().isEmpty()) {
            return status;
        }
        return "";
    }

    /**
     * A blank or whitespace-only name falls back to the same placeholder text as a blank phone.
     */
    public String getClienteNome() {
        if (cliente_nome != null && !cliente_nome.trim().isEmpty()) {
            return cliente_nome;
        }
        return "Não informado";
    }

    public String getClienteTelefone() {
        if (cliente_telefone != null && !cliente_telefone.trim().isEmpty()) {
            return cliente_telefone;
        }
        return "Não informado";
    }
}
